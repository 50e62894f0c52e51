package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * ActiveAndroid row holding one value/text recommendation for a Report, deleted along with that
 * report.
 */
@Table(name = "Recommendation")
public class Recommendation extends Model {

    @Column(name = "Report", notNull = true, onDelete = Column.ForeignKeyAction.CASCADE)
    public Report report;

    @Column(name = "value")
    public String value;

    @Column(name = "text")
    public String text;

    public Recommendation() {
        super();
    }

    /**
     * Loads every recommendation row across all reports. Report.recommendations returns only one
     * report's rows.
     */
    public static List<Recommendation> getAll() {
        return new Select().from(Recommendation.class).execute();
    }

}
