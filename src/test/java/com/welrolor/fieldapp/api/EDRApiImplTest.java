/*
 * Calls EDRApiImpl over HTTP against a local report server on port 8089, which startServer brings
 * up once before the class's tests. createReport() posts a new report and parses its siteId from
 * the response data. The structure, search and sync tests feed that id into later calls on the
 * same server. Names and email addresses get System.nanoTime() suffixes, so accounts and reports
 * left by earlier runs on a long-lived server do not clash with new ones. demoUser() supplies the
 * credentials and company for each call that needs a logged-in user.
 */
package com.welrolor.fieldapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrolor.fieldapp.api.request.CreateAccountRequest;
import com.welrolor.fieldapp.api.request.CreateReportRequest;
import com.welrolor.fieldapp.api.request.SyncReportRequest;
import com.welrolor.fieldapp.api.request.SyncReportSection;
import com.welrolor.fieldapp.api.request.SyncReportStructure;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.api.response.LoginResponse;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.api.response.ReportStructureResponse;
import com.welrolor.fieldapp.api.response.SiteInfo;
import com.welrolor.fieldapp.api.response.Template;
import com.welrolor.fieldapp.model.User;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reportserver.ReportServer;

/**
 * EDRApiImpl against the stand-in report server (stubs/server) at the URLs of edr.properties.
 */
@RunWith(RobolectricTestRunner.class)
public class EDRApiImplTest {

    /**
     * Every request URL is built from this base; V2 adds the version segment used for structure
     * fetches and syncs.
     */
    private static final String BASE = "http://localhost:8089/api";
    private static final String V2 = BASE + "/v2";

    private final EDRApiImpl api = new EDRApiImpl();

    @BeforeClass
    public static void startServer() throws Exception {
        // null when a server started by hand already listens on 8089; that one is used then
        ReportServer.start();
    }

    @Test
    public void loginAcceptsRightPasswordOnly() {
        LoginResponse ok = api.login(BASE + "/user/login", "demo@example.com", "demo");
        assertTrue(ok.isSuccessful());
        // The company id and first name are the ones the server holds for the demo account.
        assertEquals(1001, ok.companyId);
        assertEquals("Dana", ok.firstName);

        LoginResponse wrong = api.login(BASE + "/user/login", "demo@example.com", "nope");
        // A wrong password still yields a response object, with the HTTP status in code.
        assertEquals(401, wrong.code);
    }

    @Test
    public void createdAccountCanLogIn() {
        CreateAccountRequest request = new CreateAccountRequest();
        request.edrAccount = 4242L;
        request.edrPassword = "secret";
        request.firstName = "Nora";
        request.lastName = "New";
        // A unique address per run lets the first setup succeed however many accounts earlier runs
        // left behind.
        request.emailAddress = "nora" + System.nanoTime() + "@example.com";

        assertTrue(api.createAccount(BASE + "/user/setup", request).isSuccessful());
        // Sending the same request twice fails, so an address that is already registered is
        // refused.
        assertFalse(api.createAccount(BASE + "/user/setup", request).isSuccessful());

        LoginResponse login = api.login(BASE + "/user/login", request.emailAddress, "secret");
        assertTrue(login.isSuccessful());
        // The company id reported at login is the edrAccount sent at setup, 4242.
        assertEquals(4242, login.companyId);
    }

    @Test
    public void downloadsTemplates() {
        List<Template> templates = api.downloadTemplates(BASE + "/templates", demoUser());
        assertFalse(templates.isEmpty());
        assertNotNull(templates.get(0).reportType);

        User wrong = demoUser();
        wrong.password = "nope";
        // Bad credentials give null rather than an empty list.
        assertNull(api.downloadTemplates(BASE + "/templates", wrong));
    }

    @Test
    public void createdReportHasItsStructure() {
        int siteId = createReport("Structure " + System.nanoTime());

        ReportStructureResponse structure = api.fetchReportStructure(V2 + "/report/" + siteId + "/structure", demoUser());
        assertTrue(structure.isSuccessful());
        assertEquals(siteId, structure.reportMeta.siteId);
        // createReport() sets no county, and it comes back as an empty string, not null.
        assertEquals("", structure.reportMeta.siteInfo.siteCounty);
        assertFalse(structure.reportStructure.sections.isEmpty());
    }

    @Test
    public void searchFindsCreatedReport() {
        String projectName = "Search " + System.nanoTime();
        int siteId = createReport(projectName);

        // option 2 searches project names
        List<ReportSearchResult> results = api.searchReports(
                BASE + "/reports/search?p=2&q=" + URLEncoder.encode(projectName.toLowerCase(), StandardCharsets.UTF_8),
                demoUser());
        // The lowercased, URL-encoded name matches exactly one report because its nanoTime suffix
        // is unique.
        assertEquals(1, results.size());
        assertEquals(siteId, results.get(0).siteId);
        assertFalse(results.get(0).isEDROrder);
    }

    @Test
    public void syncIsAccepted() {
        int siteId = createReport("Sync " + System.nanoTime());
        ReportStructureResponse structure = api.fetchReportStructure(V2 + "/report/" + siteId + "/structure", demoUser());
        SyncReportSection section = new SyncReportSection();
        // The section id comes from the fetched structure, so the sync names a section the report
        // really has.
        section.sectionId = structure.reportStructure.sections.get(0).sectionId;
        section.comments = "Checked on site";
        SyncReportRequest request = new SyncReportRequest();
        request.companyId = 1001;
        request.accountId = 1;
        request.siteId = siteId;
        request.templateId = 1;
        request.siteType = "ESA";
        request.languageLibraryId = 11;
        request.syncTime = "01022025";
        request.reportStructure = new SyncReportStructure();
        request.reportStructure.sections = Collections.singletonList(section);

        BaseResponse response = api.syncReport(V2 + "/project/syncV3", demoUser(), request);
        // The server's message becomes the failure text.
        assertTrue(response.message, response.isSuccessful());
    }

    @Test
    public void nonLatinTextReachesServer() throws Exception {
        CreateAccountRequest account = new CreateAccountRequest();
        account.edrAccount = 4343L;
        account.edrPassword = "secret";
        account.firstName = "Анна";
        account.lastName = "Łukasz";
        account.emailAddress = "anna" + System.nanoTime() + "@example.com";
        assertTrue(api.createAccount(BASE + "/user/setup", account).isSuccessful());
        // Cyrillic text survives account setup and comes back unchanged from login.
        assertEquals("Анна", api.login(BASE + "/user/login", account.emailAddress, "secret").firstName);

        String projectName = "Отчёт " + System.nanoTime();
        int siteId = createReport(projectName);
        ReportStructureResponse structure = api.fetchReportStructure(V2 + "/report/" + siteId + "/structure", demoUser());
        // Reading the project name back checks the encoding of both the request and the response.
        assertEquals(projectName, structure.reportMeta.siteInfo.projectName);

        SyncReportSection section = new SyncReportSection();
        section.sectionId = structure.reportStructure.sections.get(0).sectionId;
        section.comments = "Проверено на месте";
        SyncReportRequest request = new SyncReportRequest();
        // Only siteId and the structure are set here; the other fields keep their defaults and the
        // sync is still expected to succeed.
        request.siteId = siteId;
        request.reportStructure = new SyncReportStructure();
        request.reportStructure.sections = Collections.singletonList(section);
        assertTrue(api.syncReport(V2 + "/project/syncV3", demoUser(), request).isSuccessful());
        // The file check runs only when start() answers non-null; it reads what the server stored
        // for this siteId under the reportserver.dir property or its default directory.
        if (ReportServer.start() != null) {
            String stored = new String(Files.readAllBytes(Paths.get(System.getProperty("reportserver.dir",
                    "target/stub-server"), "sync", siteId + ".json")), StandardCharsets.UTF_8);
            // The stored text is the failure message, so a mismatch shows how the comments were
            // written.
            assertTrue(stored, stored.contains("Проверено на месте"));
        }
    }

    @Test
    public void htmlErrorPageIsAnErrorResponse() {
        // Outside /api the server answers with a web server's HTML 404 page.
        String page = "http://localhost:8089";
        CreateAccountRequest account = new CreateAccountRequest();
        account.edrAccount = 4242L;
        account.edrPassword = "secret";
        account.emailAddress = "page" + System.nanoTime() + "@example.com";
        assertFalse(api.createAccount(page + "/user/setup", account).isSuccessful());
        // An empty request is enough here because the path lies outside the API.
        assertFalse(api.createNewReport(page + "/project/setup", demoUser(), new CreateReportRequest()).isSuccessful());
    }

    /** Creates a Phase I ESA report for the demo account and answers its siteId. */
    private int createReport(String projectName) {
        // Fills every site field except the county.
        CreateReportRequest request = new CreateReportRequest();
        request.companyId = 1001;
        request.accountId = 1;
        request.templateId = 1;
        request.siteType = "ESA";
        request.languageLibraryId = 11;
        request.siteInfo = new SiteInfo();
        request.siteInfo.projectNumber = "T-1";
        request.siteInfo.projectName = projectName;
        request.siteInfo.siteName = "Test Site";
        request.siteInfo.siteAddress = "1 Main St";
        request.siteInfo.siteCity = "Springfield";
        request.siteInfo.siteState = "IL";
        request.siteInfo.siteZip = "62701";
        request.siteInfo.siteCountry = "USA";

        BaseResponse created = api.createNewReport(BASE + "/project/setup", demoUser(), request);
        assertTrue(created.message, created.isSuccessful());
        // data carries the new siteId as text, so "57" becomes 57; a non-numeric value throws
        // NumberFormatException and fails the calling test.
        return Integer.valueOf(created.data);
    }

    /**
     * A new User is built on each call, so when downloadsTemplates changes the password on its
     * copy, no other call is affected.
     */
    private static User demoUser() {
        User user = new User();
        user.userName = "demo@example.com";
        user.password = "demo";
        user.companyId = 1001;
        user.accountId = 1;
        return user;
    }
}
