package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * ActiveAndroid row describing a report template by name, id, short name and report type.
 * Instances sort alphabetically by name, ignoring case.
 */
@Table(name = "Templates")
public class DBTemplate extends Model implements Comparable<DBTemplate> {

    @Column(name = "TemplateName", notNull = true)
    public String templateName;

    @Column(name = "TemplateId", notNull = true)
    public int templateId;

    @Column(name = "ShortName", notNull = true)
    public String shortName;

    @Column(name = "ReportType", notNull = true)
    public String reportType;

    public DBTemplate() {
        super();
    }

    /**
     * Finds the row with this TemplateId, or returns null. TemplateId is not declared unique, so
     * if duplicates exist only one of them is returned.
     */
    public static DBTemplate getTemplate(int templateId) {
        return new Select().from(DBTemplate.class).where("TemplateId=?", templateId).executeSingle();
    }

    /**
     * Compares lower-cased names, so "beta" sorts after "Alpha". toLowerCase uses the default
     * locale.
     */
    @Override
    public int compareTo(DBTemplate another) {
        return this.templateName.toLowerCase().compareTo(another.templateName.toLowerCase());
    }
}
