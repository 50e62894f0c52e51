package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid table row holding one value/text assessment pair for a report. Its required Report
 * foreign key is declared to cascade, so the row is deleted with its report.
 */
@Table(name = "Assessment")
public class Assessment extends Model {

    @Column(name = "Report", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Report report;

    @Column(name = "value")
    public String value;

    @Column(name = "text")
    public String text;

    public Assessment() {
        super();
    }

}
