/*
 * ActiveAndroid model for one layout cell of a detail table. Each cell is owned by a Details row
 * and deleted with it, and dictionary entries point back to it through their "TabelCell" column.
 * FetchReportStructureTask builds and saves these cells from the server response.
 */
package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

@Table(name = "TabelCell")
public class TabelCell extends Model {

	@Column(name = "Details", onDelete = Column.ForeignKeyAction.CASCADE, notNull = true)
	public Details details;

	@Column(name = "Label")
	public String label;

	@Column(name = "DataField")
	public String dataField;

	@Column(name = "ColSpan")
	public int colSpan;

	@Column(name = "Row")
	public int row;

	@Column(name = "Col")
	public int col;

	@Column(name = "Width")
	public int width;

	@Column(name = "Align")
	public String align;

	@Column(name = "TextboxWidth")
	public int textboxWidth;

	@Column(name = "TextboxRows")
	public int textboxRows;

	@Column(name = "SelectRows")
	public int selectRows;

	/**
	 * This returns the DBDictionaryData rows whose "TabelCell" column holds this cell's row id, so
	 * it is empty until the cell has been saved.
	 */
	public List<DBDictionaryData> dictionaryData() {
		return getMany(DBDictionaryData.class, "TabelCell");
	}
}
