package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row storing one key/value string pair for a DBSyncRowDataField. The key and value
 * may be null, while the owning field is required and deletes cascade from it.
 */
@Table(name = "DBSyncRowDataFieldHashMap")
public class DBSyncRowDataFieldHashMap extends Model {

    @Column(name = "DBSyncRowDataField", onDelete = Column.ForeignKeyAction.CASCADE, notNull = true)
    public DBSyncRowDataField dbSyncRowDataField;

    @Column(name = "RowDataFieldKey", notNull = false)
    public String rowDataFieldKey;

    @Column(name = "RowDataFieldValue", notNull = false)
    public String rowDataFieldValue;

    public DBSyncRowDataFieldHashMap() {
        super();
    }
}
