/*
 * Holds the entered rows for one detail table, keyed by tableId; tableRows stays null until it is
 * assigned.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;
import java.util.List;

public class SyncDetailTable implements Serializable {
	private static final long serialVersionUID = -3588185938486839711L;
	public int tableId;
	public List<SyncRowData> tableRows;
}
