package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row persisting one answer option for a Section: its text, selection state, setup
 * inclusion, default language id and keyword. Every column is declared non-null, and the row
 * cascades away when its section is deleted. The fields match those of TransientOption.
 */
@Table(name = "Options")
public class Option extends Model {

    @Column(name = "Text", notNull = true)
    public String text;

    @Column(name = "Section", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Section section;

    @Column(name = "Selected", notNull = true)
    public boolean selected;

    @Column(name = "IncludedOnSetup", notNull = true)
    public boolean includedOnSetup;

    @Column(name = "DefaultLanguageId", notNull = true)
    public int defaultLanguageId;

    @Column(name = "Keyword", notNull = true)
    public String keyword;

    public Option() {
        super();
    }

}
