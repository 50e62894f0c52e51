package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row holding one value/text option under a DBDictionaryData entry. Its required
 * foreign key is declared to cascade, so deleting the entry removes its options.
 */
@Table(name = "DBDictionaryDataOptions")
public class DBDictionaryDataOptions extends Model {

    @Column(name = "DBDictionaryData", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public DBDictionaryData dbDictionaryData;

    @Column(name = "Value")
    public String value;

    @Column(name = "Text")
    public String text;

    public DBDictionaryDataOptions() {
        super();
    }
}
