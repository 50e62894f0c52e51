/*
 * Wraps one SyncDetailTable so that SyncReportSection can hold a list of them, one wrapper per
 * entry.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;

public class SyncDetailTables implements Serializable {
	private static final long serialVersionUID = 5931010816584621988L;
	public SyncDetailTable detailTable;
}
