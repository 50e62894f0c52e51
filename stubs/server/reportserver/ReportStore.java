// Stand-in for the report server's back end: accounts, lookups, sites and received syncs, held in memory.
package reportserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Everything the server knows, seeded from the data file (stubs/server/data.json). Accounts and
 * sites created through the API live only as long as the process; each received sync is also
 * written to {@code <dataDir>/sync/<siteId>.json}.
 */
class ReportStore {

    /** Site info fields the app stores as NOT NULL (siteCounty too, which no client sends). */
    private static final String[] SITE_INFO_TEXT = {"projectNumber", "projectName", "siteName",
            "siteAddress", "siteCity", "siteCounty", "siteState", "siteZip", "siteCountry"};
    /** Search result fields the app trims without a null check. */
    private static final String[] RESULT_TEXT = {"projectNumber", "projectName", "siteName", "address",
            "city", "county", "state", "zip", "country", "shortName"};
    /** Section ids are made unique per site: siteId * SECTION_ID_FACTOR + the template's id. */
    private static final int SECTION_ID_FACTOR = 100;

    static class Account {
        String userName;
        String password;
        String firstName;
        String lastName;
        int companyId;
        int accountId;
        String companyName;
    }

    /** A report site; companyId 0 marks a seeded site every account can see. */
    static class Site {
        int siteId;
        int templateId;
        String siteType;
        int languageLibraryId;
        int projectId;
        int companyId;
        int accountId;
        JsonObject siteInfo;
    }

    private final Gson gson = new Gson();
    private final Gson prettyGson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path syncDir;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<Integer, JsonObject> templates = new LinkedHashMap<>();
    private final JsonArray photoCategories;
    private final JsonArray languages;
    private final JsonArray searchOptions;
    private final JsonArray orders;
    private final Map<Integer, Site> sites = new LinkedHashMap<>();
    /** Per site: the last sync request, its sections merged by sectionId. */
    private final Map<Integer, JsonObject> syncs = new LinkedHashMap<>();
    private int nextAccountId = 1;
    private int nextSiteId = 5001;

    ReportStore(Path dataFile, Path dataDir) throws IOException {
        this.syncDir = dataDir.resolve("sync");
        JsonObject data;
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            Account a = gson.fromJson(e, Account.class);
            accounts.add(a);
            nextAccountId = Math.max(nextAccountId, a.accountId + 1);
        }
        for (JsonElement e : data.getAsJsonArray("templates")) {
            JsonObject t = e.getAsJsonObject();
            templates.put(t.get("templateId").getAsInt(), t);
        }
        photoCategories = data.getAsJsonArray("photoCategories");
        languages = data.getAsJsonArray("languages");
        searchOptions = data.getAsJsonArray("searchOptions");
        orders = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject().deepCopy();
            fillText(order, RESULT_TEXT);
            order.addProperty("isEDROrder", true);
            orders.add(order);
            nextSiteId = Math.max(nextSiteId, order.get("siteId").getAsInt() + 1);
        }
        for (JsonElement e : data.getAsJsonArray("sites")) {
            JsonObject s = e.getAsJsonObject();
            Site site = new Site();
            site.siteId = s.get("siteId").getAsInt();
            site.templateId = s.get("templateId").getAsInt();
            site.siteType = templates.get(site.templateId).get("reportType").getAsString();
            site.languageLibraryId = s.get("languageLibraryId").getAsInt();
            site.projectId = s.get("projectId").getAsInt();
            site.siteInfo = s.getAsJsonObject("siteInfo").deepCopy();
            fillText(site.siteInfo, SITE_INFO_TEXT);
            sites.put(site.siteId, site);
            nextSiteId = Math.max(nextSiteId, site.siteId + 1);
        }
    }

    synchronized Account authenticate(String userName, String password) {
        Account a = findAccount(userName);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** POST /user/setup: the login name is the email address. */
    synchronized JsonObject createAccount(JsonObject request) {
        String email = text(request, "emailAddress").trim();
        String password = text(request, "edrPassword");
        if (email.isEmpty() || password.isEmpty()) {
            return result(400, "Email address and password are required");
        }
        if (findAccount(email) != null) {
            return result(409, "An account with this email address already exists");
        }
        long edrAccount = request.has("edrAccount") ? request.get("edrAccount").getAsLong() : 0;
        Account a = new Account();
        a.userName = email;
        a.password = password;
        a.firstName = text(request, "firstName");
        a.lastName = text(request, "lastName");
        a.companyId = (int) edrAccount;
        a.accountId = nextAccountId++;
        a.companyName = "Account " + edrAccount;
        accounts.add(a);
        return result(0, "Account created. Sign in with your email address and password.");
    }

    JsonObject login(Account a) {
        JsonObject r = result(0, "OK");
        r.addProperty("companyId", a.companyId);
        r.addProperty("accountId", a.accountId);
        r.addProperty("companyName", a.companyName);
        r.addProperty("firstName", a.firstName);
        r.addProperty("lastName", a.lastName);
        return r;
    }

    synchronized JsonArray templates() {
        JsonArray list = new JsonArray();
        for (JsonObject t : templates.values()) {
            JsonObject item = new JsonObject();
            for (String key : new String[] {"templateId", "templateName", "shortName", "reportType"}) {
                item.add(key, t.get(key));
            }
            list.add(item);
        }
        return list;
    }

    JsonArray photoCategories() {
        return photoCategories;
    }

    /** Shared libraries (ownerCid 0) and the ones the account's company owns. */
    JsonArray languages(Account a) {
        JsonArray list = new JsonArray();
        for (JsonElement e : languages) {
            int owner = e.getAsJsonObject().get("ownerCid").getAsInt();
            if (owner == 0 || owner == a.companyId) {
                list.add(e);
            }
        }
        return list;
    }

    /** The options without their server-side "fields" (which result fields each one searches). */
    JsonArray searchOptions() {
        JsonArray list = new JsonArray();
        for (JsonElement e : searchOptions) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.remove("fields");
            list.add(o);
        }
        return list;
    }

    /** POST /project/setup: a new site owned by the account; data = the new siteId. */
    synchronized JsonObject createSite(Account a, JsonObject request) {
        int templateId = request.has("templateId") ? request.get("templateId").getAsInt() : 0;
        JsonObject template = templates.get(templateId);
        if (template == null) {
            return result(400, "Unknown template " + templateId);
        }
        int libraryId = request.has("languageLibraryId") ? request.get("languageLibraryId").getAsInt() : 0;
        if (!hasLanguage(libraryId, template.get("reportType").getAsString())) {
            return result(400, "Unknown language library " + libraryId + " for this template");
        }
        if (!request.has("siteInfo") || !request.get("siteInfo").isJsonObject()) {
            return result(400, "Site information is required");
        }
        Site site = new Site();
        site.siteId = nextSiteId++;
        site.templateId = templateId;
        site.siteType = template.get("reportType").getAsString();
        site.languageLibraryId = libraryId;
        site.projectId = site.siteId;
        site.companyId = a.companyId;
        site.accountId = a.accountId;
        site.siteInfo = request.getAsJsonObject("siteInfo").deepCopy();
        fillText(site.siteInfo, SITE_INFO_TEXT);
        sites.put(site.siteId, site);
        JsonObject r = result(0, "Report created");
        r.addProperty("data", String.valueOf(site.siteId));
        return r;
    }

    /** GET /v2/report/{siteId}/structure; null when the account cannot see such a site. */
    synchronized JsonObject structure(Account a, int siteId) {
        Site site = visibleSite(a, siteId);
        if (site == null) {
            return null;
        }
        JsonObject template = templates.get(site.templateId);
        JsonObject meta = new JsonObject();
        meta.addProperty("templateId", site.templateId);
        meta.add("templateName", template.get("templateName"));
        meta.addProperty("languageLibraryId", site.languageLibraryId);
        meta.addProperty("reportStatusId", 1);
        meta.addProperty("siteId", site.siteId);
        meta.addProperty("siteType", site.siteType);
        meta.addProperty("projectId", site.projectId);
        meta.add("siteInfo", site.siteInfo);
        meta.add("assessmentOptions", template.get("assessmentOptions"));
        meta.add("recommendationOptions", template.get("recommendationOptions"));

        JsonArray sections = new JsonArray();
        for (JsonElement e : template.getAsJsonArray("sections")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            s.addProperty("sectionId", siteId * SECTION_ID_FACTOR + s.get("sectionId").getAsInt());
            int parent = s.get("parentSectionId").getAsInt();
            if (parent != 0) {
                s.addProperty("parentSectionId", siteId * SECTION_ID_FACTOR + parent);
            }
            sections.add(s);
        }
        JsonObject structure = new JsonObject();
        structure.add("sections", sections);

        JsonObject r = result(0, "OK");
        r.add("reportMeta", meta);
        r.add("reportStructure", structure);
        return r;
    }

    /**
     * GET /reports/search: the account's sites (parcels, isEDROrder false) and the seeded orders
     * whose fields chosen by the option contain the query, ignoring case.
     */
    synchronized JsonArray search(Account a, int optionId, String query) {
        List<String> fields = new ArrayList<>();
        for (JsonElement e : searchOptions) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("paramId").getAsInt() == optionId) {
                o.getAsJsonArray("fields").forEach(f -> fields.add(f.getAsString()));
            }
        }
        if (fields.isEmpty()) {
            fields.addAll(List.of("projectNumber", "projectName", "siteName", "address", "city"));
        }
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        List<JsonObject> candidates = new ArrayList<>();
        for (Site site : sites.values()) {
            if (site.companyId == 0 || site.companyId == a.companyId) {
                candidates.add(searchResult(site));
            }
        }
        orders.forEach(o -> candidates.add(o.getAsJsonObject()));
        for (JsonObject c : candidates) {
            for (String field : fields) {
                if (c.has(field) && c.get(field).getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(c);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * PUT /v2/project/syncV3: keeps the request, its sections merged by sectionId with the ones
     * received before (the app sends only changed sections), and writes the result to
     * sync/<siteId>.json. False when the account cannot see the site.
     */
    synchronized boolean sync(Account a, JsonObject request) throws IOException {
        int siteId = request.has("siteId") ? request.get("siteId").getAsInt() : 0;
        if (visibleSite(a, siteId) == null) {
            return false;
        }
        Map<Integer, JsonObject> merged = new LinkedHashMap<>();
        JsonObject previous = syncs.get(siteId);
        if (previous != null) {
            sectionsOf(previous).forEach(s -> merged.put(s.getAsJsonObject().get("sectionId").getAsInt(),
                    s.getAsJsonObject()));
        }
        sectionsOf(request).forEach(s -> merged.put(s.getAsJsonObject().get("sectionId").getAsInt(),
                s.getAsJsonObject()));
        JsonObject stored = request.deepCopy();
        JsonArray sections = new JsonArray();
        merged.values().forEach(sections::add);
        JsonObject structure = new JsonObject();
        structure.add("sections", sections);
        stored.add("reportStructure", structure);
        syncs.put(siteId, stored);

        Files.createDirectories(syncDir);
        try (Writer out = Files.newBufferedWriter(syncDir.resolve(siteId + ".json"), StandardCharsets.UTF_8)) {
            prettyGson.toJson(stored, out);
        }
        return true;
    }

    static JsonObject result(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        return r;
    }

    private JsonObject searchResult(Site site) {
        JsonObject info = site.siteInfo;
        JsonObject r = new JsonObject();
        r.add("projectNumber", info.get("projectNumber"));
        r.add("projectName", info.get("projectName"));
        r.add("siteName", info.get("siteName"));
        r.addProperty("siteId", site.siteId);
        r.add("address", info.get("siteAddress"));
        r.add("city", info.get("siteCity"));
        r.add("county", info.get("siteCounty"));
        r.add("state", info.get("siteState"));
        r.add("zip", info.get("siteZip"));
        r.add("country", info.get("siteCountry"));
        r.add("shortName", templates.get(site.templateId).get("shortName"));
        r.addProperty("latitude", info.has("siteLatitude") ? info.get("siteLatitude").getAsDouble() : 0);
        r.addProperty("longitude", info.has("siteLongitude") ? info.get("siteLongitude").getAsDouble() : 0);
        r.addProperty("isEDROrder", false);
        return r;
    }

    private Site visibleSite(Account a, int siteId) {
        Site site = sites.get(siteId);
        return site != null && (site.companyId == 0 || site.companyId == a.companyId) ? site : null;
    }

    private boolean hasLanguage(int libraryId, String siteType) {
        for (JsonElement e : languages) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("libraryId").getAsInt() == libraryId && l.get("siteType").getAsString().equals(siteType)) {
                return true;
            }
        }
        return false;
    }

    private Account findAccount(String userName) {
        for (Account a : accounts) {
            if (a.userName.equalsIgnoreCase(userName)) {
                return a;
            }
        }
        return null;
    }

    private static JsonArray sectionsOf(JsonObject request) {
        JsonElement structure = request.get("reportStructure");
        if (structure == null || !structure.isJsonObject()) {
            return new JsonArray();
        }
        JsonElement sections = structure.getAsJsonObject().get("sections");
        return sections != null && sections.isJsonArray() ? sections.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Puts "" in place of absent or null text fields. */
    private static void fillText(JsonObject o, String[] keys) {
        for (String key : keys) {
            if (!o.has(key) || o.get(key).isJsonNull()) {
                o.addProperty(key, "");
            }
        }
    }
}
