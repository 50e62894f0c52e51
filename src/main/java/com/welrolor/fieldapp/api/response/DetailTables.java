/*
 * Describes one detail table within a report section: header, footer, layout style, order, entry
 * and read-only flags, dictionary use, id and order fields, and a list of cells placed by row and
 * column.
 */
package com.welrolor.fieldapp.api.response;

import java.io.Serializable;
import java.util.List;

public class DetailTables implements Serializable {
	private static final long serialVersionUID = 4684601486161391337L;
    public int tableId;
    public String tableHeader;
    public String layoutStyle;
	public String tableFooter;
	public int orderIndex;
	public boolean multipleEntries;
	public boolean readOnly;
	public boolean hasDictionary;
	public String idField;
	public String orderField;
	public List<TableCells> tableCells;
}
