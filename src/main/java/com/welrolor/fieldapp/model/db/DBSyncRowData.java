package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * ActiveAndroid row for one numbered row inside a DBSyncDetailTable. Its fields are
 * DBSyncRowDataField rows that reference it.
 */
@Table(name = "DBSyncRowData")
public class DBSyncRowData extends Model {

    @Column(name = "DBSyncDetailTable", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public DBSyncDetailTable dbSyncDetails;

    @Column(name = "rowId", notNull = true)
    public int rowId;

    public DBSyncRowData() {
        super();
    }

    /**
     * Fetches the DBSyncRowDataField rows whose DBSyncRowData column points at this row.
     */
    public List<DBSyncRowDataField> syncRowDatas() {
        return getMany(DBSyncRowDataField.class, "DBSyncRowData");
    }

    /**
     * Reads all DBSyncRowData rows and returns the first one belonging to the given table, or
     * null. When a table has several rows, only the first one found is returned, whatever its
     * rowId.
     */
    public static DBSyncRowData syncDetailTableRow(DBSyncDetailTable dbTable){
        List<DBSyncRowData> dbList  = new Select().from(DBSyncRowData.class).execute();

        if(dbList != null && dbList.size()>0) {

            for (DBSyncRowData dbSyncRowData : dbList) {

                if (dbSyncRowData.dbSyncDetails.equals(dbTable)) {
                    return dbSyncRowData;
                }
            }
        }

        return null;
    }

}
