package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row in SearchOptions mapping a unique option id to its display name.
 */
@Table(name = "SearchOptions")
public class DBSearchOption extends Model {

    @Column(name = "OptionId", unique = true, notNull = true)
    public Integer optionId;

    @Column(name = "OptionName", notNull = true)
    public String optionName;

    public DBSearchOption() {
        super();
    }
}
