/*
 * One cell of a detail table, placed by row and col, with width, colSpan and alignment, a label
 * bound to dataField, textbox and select sizing, and an optional list of choices.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;
import java.util.List;

public class TableCells implements Serializable {
	private static final long serialVersionUID = 3231577591227661851L;
	public int row;
	public int col;
	public int width;
	public int colSpan;
	public String align;
	public String label;
	public String dataField;
	public int textboxRows;
	public int selectRows;
	public int textboxWidth;
	public List<DictionaryDataOptions> dictionaryData;
}
