package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * ActiveAndroid lookup table mapping a unique numeric category id to a category name, with static
 * finders by either key.
 */
@Table(name = "PhotoCategories")
public class DBPhotoCategory extends Model {

    @Column(name = "CategoryId", unique = true, notNull = true)
    public Integer categoryId;

    @Column(name = "CategoryName", notNull = true)
    public String categoryName;

    public DBPhotoCategory() {
        super();
    }

    /**
     * Returns the row with this CategoryId, or null when none exists. The column is unique, so at
     * most one row can match.
     */
    public static DBPhotoCategory getCategory(int categoryId) {
        return new Select().from(DBPhotoCategory.class).where("CategoryId=?", categoryId).executeSingle();
    }

    /**
     * CategoryName is not declared unique, so if several rows share the name, executeSingle yields
     * only one of them. Returns null when none match.
     */
    public static DBPhotoCategory getCategoryByName(String categoryName) {
        return new Select().from(DBPhotoCategory.class).where("CategoryName=?", categoryName).executeSingle();
    }
}
