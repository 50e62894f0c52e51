package com.welrolor.fieldapp.model.db;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.List;

/**
 * ActiveAndroid row describing one data table inside a Section. It stores the table id, ordering
 * field and index, id field, header, footer and layout style, plus flags for read-only, dictionary
 * use and multiple entries. Its cells are TabelCell rows that reference it, and DBSyncDetailTable
 * rows point back at it.
 */
@Table(name = "Details")
public class Details extends Model {

    @Column(name = "TableId", notNull = true)
    public int tableId;

    @Column(name = "Section", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Section section;

    @Column(name = "OrderField")
    public String orderField;

    @Column(name = "OrderIndex")
    public int orderIndex;

    @Column(name = "ReadOnly")
    public boolean readOnly;

    @Column(name = "IdField")
    public String idField;

    @Column(name = "HasDictionary")
    public boolean hasDictionary;

    @Column(name = "MultipleEntries")
    public boolean multipleEntries;

    @Column(name = "TableHeader")
    public String tableHeader;

    @Column(name = "TableFooter")
    public String tableFooter;

    @Column(name = "LayoutStyle")
    public String layoutStyle;

    public Details() {
        super();
    }

    /**
     * Logs the header and table id at error level under the tag "Parameter". It then returns the
     * TabelCell rows whose Details column references this row.
     */
    public List<TabelCell> tabelCells() {
        Log.e("Parameter","header: "+tableHeader+" id: "+tableId);
       return getMany(TabelCell.class, "Details");
    }

}
