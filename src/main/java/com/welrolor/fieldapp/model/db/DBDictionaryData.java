package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row holding a value/text entry attached to a TabelCell, declared to cascade-delete
 * with that cell. DBDictionaryDataOptions rows in turn reference it.
 */
@Table(name = "DBDictionaryData")
public class DBDictionaryData extends Model {


    @Column(name = "TabelCell", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public TabelCell tableCell;

    @Column(name = "Value")
    public String value;

    @Column(name = "Text")
    public String text;

    public DBDictionaryData() {
        super();
    }
}
