package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * ActiveAndroid row standing for one field of a DBSyncRowData row. Its key and value are stored in
 * DBSyncRowDataFieldHashMap rows, and both static helpers find such an entry by loading that whole
 * table and scanning it in order.
 */
@Table(name = "DBSyncRowDataField")
public class DBSyncRowDataField extends Model {

    @Column(name = "DBSyncRowData", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public DBSyncRowData dbSyncRowData;

    public DBSyncRowDataField() {
        super();
    }

    /**
     * Returns the first key/value entry attached to this exact field, or null if the table is
     * empty or nothing matches. Any further entries for the same field are not returned.
     */
    public static DBSyncRowDataFieldHashMap syncRowDataHashMap(DBSyncRowDataField rowDataField){
       List<DBSyncRowDataFieldHashMap> dbList  = new Select().from(DBSyncRowDataFieldHashMap.class).execute();

        if(dbList != null && dbList.size()>0) {

            for (DBSyncRowDataFieldHashMap entry : dbList) {

                if (entry.dbSyncRowDataField.equals(rowDataField)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Works like syncRowDataHashMap but matches one level up. It returns the first entry whose
     * field belongs to the given DBSyncRowData, so that entry may come from any field of that row.
     */
    public static DBSyncRowDataFieldHashMap getSyncRowDataHashMap(DBSyncRowData dbSyncRowData){

        List<DBSyncRowDataFieldHashMap> dbList  = new Select().from(DBSyncRowDataFieldHashMap.class).execute();

        if(dbList != null && dbList.size()>0) {

            for (DBSyncRowDataFieldHashMap entry : dbList) {

                if (entry.dbSyncRowDataField.dbSyncRowData.equals(dbSyncRowData)) {
                    return entry;
                }
            }
        }

        return null;
    }

}
