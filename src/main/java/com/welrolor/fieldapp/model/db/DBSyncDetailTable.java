package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * ActiveAndroid row linking a Details record to a table id. It heads a chain in which
 * DBSyncRowData references this row, DBSyncRowDataField references DBSyncRowData, and
 * DBSyncRowDataFieldHashMap references the field, each through a cascading foreign key.
 */
@Table(name = "DBSyncDetailTable")
public class DBSyncDetailTable extends Model {

    @Column(name = "Details", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Details details;

    @Column(name = "TableId", notNull = true)
    public int tableId;

    public DBSyncDetailTable() {
        super();
    }
    /**
     * Returns the DBSyncRowData rows whose DBSyncDetailTable column references this row's id.
     */
    public List<DBSyncRowData> syncRowDataList() {
        return getMany(DBSyncRowData.class, "DBSyncDetailTable");
    }

    /**
     * Loads every row of the table and scans it in memory for the first whose details equals the
     * argument under Model equality. Returns null on an empty table or when nothing matches.
     */
    public static DBSyncDetailTable syncDetailTable(Details details){

        List<DBSyncDetailTable> tableList  = new Select().from(DBSyncDetailTable.class).execute();

        if(tableList != null && tableList.size()>0) {

            for (DBSyncDetailTable dbSyncDetailTable : tableList) {

                if (dbSyncDetailTable.details.equals(details)) {
                    return dbSyncDetailTable;
                }
            }
        }

        return null;
    }
}
