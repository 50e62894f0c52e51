/*
 * One option as a value with text; both TableCells and DictionaryData hold lists of these.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;

public class DictionaryDataOptions implements Serializable {
	private static final long serialVersionUID = -1934761813349522422L;
	public String value;
	public String text;
}
