/*
 * Rows for one detail table, each a map of String keys to String values; rowDataTest has the same
 * shape with String array values.
 */
package com.welrolor.fieldapp.api.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class SyncRowData implements Serializable {
	private static final long serialVersionUID = 2197597541474051418L;
	public List<HashMap<String,String[]>> rowDataTest;
	public List<HashMap<String,String>> rowData;
}
