package com.welrolor.fieldapp.model.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * ActiveAndroid row for a site report owned by a user name, holding project and site details,
 * coordinates, template, language library, status and a Synchronized flag. Child Section,
 * Recommendation and Assessment rows reference it and are fetched through the instance helpers.
 * Static queries split a user's reports into in-progress (Synchronized=0) and synced
 * (Synchronized=1) sets.
 */
@Table(name = "Reports")
public class Report extends Model {

    @Column(name = "UserName", notNull = true)
    public String userName;

    @Column(name = "ProjectName", notNull = true)
    public String projectName;

    @Column(name = "ProjectNumber")
    public String projectNumber;

    /**
     * Declared unique, so only one stored report can carry a given SiteId, and getReportBySiteId
     * returns at most one row.
     */
    @Column(name = "SiteId", unique = true, notNull = true)
    public Integer siteId;

    @Column(name = "SiteName", notNull = true)
    public String siteName;

    @Column(name = "SiteAddress", notNull = true)
    public String siteAddress;

    @Column(name = "SiteCounty", notNull = true)
    public String siteCounty;

    @Column(name = "SiteCity", notNull = true)
    public String siteCity;

    @Column(name = "SiteCountry")
    public String siteCountry;

    @Column(name = "SiteState", notNull = true)
    public String siteState;

    @Column(name = "SiteZip", notNull = true)
    public String siteZip;

    @Column(name = "ReportStatusId", notNull = true)
    public Integer reportStatusId;

    @Column(name = "ProjectId", notNull = true)
    public Integer projectId;

    @Column(name = "TemplateId", notNull = true)
    public Integer templateId;

    @Column(name = "TemplateName", notNull = true)
    public String templateName;

    @Column(name = "LanguageLibraryId", notNull = true)
    public Integer languageLibraryId;

    @Column(name = "SiteType", notNull = true)
    public String siteType;

    @Column(name = "SiteLatitude", notNull = true)
    public double siteLatitude;

    @Column(name = "SiteLongitude", notNull = true)
    public double siteLongitude;

    @Column(name = "PropertyGUID", notNull = false)
    public String propertyGUID;

    /**
     * The value is stored in the column named Synchronized, and the static queries filter on that
     * column name, not on the field name.
     */
    @Column(name = "Synchronized", notNull = true)
    public boolean synced;

    public Report() {
        super();
    }

    /**
     * Returns the Section rows whose Report column references this report's id.
     */
    public List<Section> sections() {
        getMany(Section.class, "Report");
        return getMany(Section.class, "Report");
    }

    public List<Recommendation> recommendations() {
        return getMany(Recommendation.class, "Report");
    }

    public List<Assessment> assessments() {
        return getMany(Assessment.class, "Report");
    }

    /**
     * Counts by loading the full in-progress list.
     */
    public static int inProgressCount(String userName) {
        return inProgressReports(userName).size();
    }

    /**
     * Returns this user's reports that are not yet synchronized. Booleans are stored as 0 or 1, so
     * Synchronized=0 selects false.
     */
    public static List<Report> inProgressReports(String userName) {
        return new Select().from(Report.class).where("UserName=? and Synchronized=0", userName).execute();
    }

    public static List<Report> syncedReports(String userName) {
        return new Select().from(Report.class).where("UserName=? and Synchronized=1", userName).execute();
    }

    public static Report getReportBySiteId(String userName, int siteId) {
        return new Select().from(Report.class).where("SiteId=?", siteId).executeSingle();
    }

    /**
     * Adds next only when it is non-null and non-empty, and puts ", " before it unless the buffer
     * is still empty, so skipped parts leave no stray separator.
     */
    protected void append(StringBuffer buf, String next) {
        if (next != null && !next.isEmpty()) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(next);
        }
    }

    /**
     * Joins name, address, city and state in that order. For example, name "Mill", an empty
     * address, city "Lakeview" and state "OH" give "Mill, Lakeview, OH", and four empty parts give
     * "".
     */
    public String getFullAddress() {
        StringBuffer buf = new StringBuffer();
        append(buf, siteName);
        append(buf, siteAddress);
        append(buf, siteCity);
        append(buf, siteState);
        return buf.toString();
    }
}
