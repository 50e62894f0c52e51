/*
 * Saves Report and Section rows through ActiveAndroid and checks the query methods on those
 * models, with the database opened before each test and disposed after it. The report() and
 * section() helpers save fully filled rows and return the saved objects. The tests compare those
 * objects by identity with what the queries return. The cases cover splitting reports by synced
 * flag and user, deleting a report together with its sections, limiting children to the parent's
 * own report, and a siteId that may occur only once.
 */
package com.welrolor.fieldapp.model.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The report queries of the model classes, over the ActiveAndroid stand-in's SQLite tables.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportQueriesTest {

    @Before
    public void openDatabase() {
        // Each test needs the database open before its first save().
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void closeDatabase() {
        ActiveAndroid.dispose();
    }

    /**
     * Returning the saved object lets tests use assertSame, so they rely on queries handing back
     * that same instance.
     */
    private static Report report(String userName, int siteId, boolean synced) {
        Report r = new Report();
        r.userName = userName;
        r.projectName = "Project " + siteId;
        r.siteId = siteId;
        r.siteName = "Depot";
        r.siteAddress = "1 Main St";
        r.siteCounty = "Washoe";
        r.siteCity = "Reno";
        r.siteState = "NV";
        r.siteZip = "89501";
        r.reportStatusId = 1;
        r.projectId = 10 + siteId;
        r.templateId = 3;
        r.templateName = "Phase I";
        r.languageLibraryId = 7;
        r.siteType = "Commercial";
        r.siteLatitude = 39.5;
        r.siteLongitude = -119.8;
        r.synced = synced;
        r.save();
        return r;
    }

    /**
     * sectionId is 100 + order (order 2 gives 102), so sections of different reports with the same
     * order share a sectionId.
     */
    private static Section section(Report report, int order) {
        Section s = new Section();
        s.report = report;
        s.reportOrder = order;
        s.sectionId = 100 + order;
        s.sectionName = "Section " + order;
        s.save();
        return s;
    }

    @Test
    public void inProgressAndSyncedReportsAreSplitBySynchronizedAndUser() {
        Report a = report("ann", 1, false);
        Report b = report("ann", 2, true);
        Report c = report("ann", 3, false);
        report("bob", 4, false);

        List<Report> inProgress = Report.inProgressReports("ann");
        assertEquals(2, inProgress.size());
        // Unsynced reports come back in insertion order, a before c.
        assertSame(a, inProgress.get(0));
        assertSame(c, inProgress.get(1));
        assertEquals(List.of(b), Report.syncedReports("ann"));
        assertTrue(Report.syncedReports("bob").isEmpty());
        assertEquals(2, Report.inProgressCount("ann"));
    }

    @Test
    public void deletingReportDeletesItsSections() {
        Report kept = report("ann", 1, false);
        Report gone = report("ann", 2, false);
        Section keptSection = section(kept, 1);
        Section first = section(gone, 1);
        section(gone, 2);

        List<Section> sections = gone.sections();
        assertEquals(2, sections.size());
        assertSame(first, sections.get(0));
        assertSame(gone, sections.get(1).report);

        gone.delete();
        // After delete(), the row can no longer be loaded by its old id.
        assertNull(Report.load(Report.class, gone.getId()));
        assertTrue(gone.sections().isEmpty());
        // Only the kept report's section is left in the whole table, so the delete removed exactly
        // the deleted report's sections.
        assertEquals(List.of(keptSection), new Select().from(Section.class).execute());
    }

    @Test
    public void childrenComeFromTheSectionsOwnReport() {
        Report first = report("ann", 1, false);
        Report second = report("ann", 2, false);
        Section parent = section(first, 1);
        Section child = section(first, 2);
        child.parentSectionId = parent.sectionId;
        // Saved again so that the parentSectionId is stored.
        child.save();
        Section otherChild = section(second, 2);
        otherChild.parentSectionId = parent.sectionId;
        otherChild.save();

        // otherChild has the same parentSectionId, 101, but belongs to the second report, so it
        // must be left out.
        assertEquals(List.of(child), parent.getChildren());
    }

    @Test
    public void reportIsFoundBySiteIdAndSiteIdIsUnique() {
        Report r = report("ann", 42, false);

        assertSame(r, Report.getReportBySiteId("ann", 42));
        assertNull(Report.getReportBySiteId("ann", 43));

        Report duplicate = report("bob", 42, false);
        // An id of -1 after save() means the row was not inserted, so siteId 42 is refused even
        // for another user.
        assertEquals(Long.valueOf(-1), duplicate.getId());
        assertEquals(1, Report.inProgressReports("ann").size());
        assertTrue(Report.inProgressReports("bob").isEmpty());
    }
}
