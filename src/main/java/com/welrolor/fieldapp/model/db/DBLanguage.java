package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row in the Languages table describing a language library by its libraryId,
 * ownerCid, site type and name. Every column is declared non-null.
 */
@Table(name = "Languages")
public class DBLanguage extends Model {

    @Column(name = "LibraryId", notNull = true)
    public int libraryId;

    @Column(name = "OwnerCid", notNull = true)
    public int ownerCid;

    @Column(name = "SiteType", notNull = true)
    public String siteType;

    @Column(name = "Name", notNull = true)
    public String name;

    public DBLanguage() {
        super();
    }
}
