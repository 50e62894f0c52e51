/*
 * Pairs a data field name with the list of options offered for that field.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;
import java.util.List;

public class DictionaryData implements Serializable {
	private static final long serialVersionUID = -8716480388959189424L;
	public String dataField;
	public List<DictionaryDataOptions> options;
}
