package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid row holding one instruction text for a Section, with a setup-inclusion flag and a
 * default language id. The row is deleted with its section.
 */
@Table(name = "Instructions")
public class Instruction extends Model {

    @Column(name = "Section", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Section section;

    @Column(name = "Text", notNull = true)
    public String text;

    @Column(name = "IncludedOnSetup", notNull = true)
    public boolean includedOnSetup;

    @Column(name = "DefaultLanguageId", notNull = true)
    public int defaultLanguageId;

    public Instruction() {
        super();
    }

    /**
     * Returns the text alone, so the row displays as its instruction.
     */
    @Override
    public String toString() {

        return text;
    }
}
