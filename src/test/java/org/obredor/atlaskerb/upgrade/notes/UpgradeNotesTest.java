/*
 * Tests UpgradeNotes against one in-memory settings map that KerbConfManager, IdpConfManager and
 * the host app all read, so a value put with set is seen by every part. configureAll turns on each
 * feature the notes look at. instance builds an UpgradeNotes.Instance from the current settings.
 * stored and required read back the JSON state that update, verify and unverify persist. The tests
 * cover how notes are evaluated, the release list, which ids update requires, the seen release and
 * the review records.
 */
package org.obredor.atlaskerb.upgrade.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.MapPluginSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.utils.Version;

class UpgradeNotesTest {

    /**
     * A and B share CERT1 while C has CERT2 alone; A also requires encrypted assertions, has an
     * http metadata URL and a pinned TLS fingerprint, and O and G both require MFA.
     */
    private static final String IDPS = "["
            + "{\"id\":\"a\",\"name\":\"A\",\"kind\":\"SAML\",\"encryptedAssertionsRequired\":true,"
            + "\"metadataUrl\":\"http://a.example.com/md\",\"tlsFingerprint\":\"AB:CD\",\"signingCertificates\":[\"CERT1\"]},"
            + "{\"id\":\"b\",\"name\":\"B\",\"kind\":\"SAML\",\"idpEntityId\":\"https://b.example.com\","
            + "\"metadataUrl\":\"https://b.example.com/md\",\"signingCertificates\":[\"CERT1\"]},"
            + "{\"id\":\"c\",\"name\":\"C\",\"kind\":\"SAML\",\"signingCertificates\":[\"CERT2\"]},"
            + "{\"id\":\"o\",\"name\":\"O\",\"kind\":\"OIDC\",\"mfaSupported\":true,\"mfaRequired\":true},"
            + "{\"id\":\"g\",\"name\":\"G\",\"kind\":\"GITHUB\",\"mfaSupported\":true,\"mfaRequired\":true}]";

    /**
     * JUnit Jupiter makes a new test object for each method by default, so each test starts with
     * empty settings.
     */
    private final MapPluginSettings settings = new MapPluginSettings();
    private final KerbConfManager conf = new KerbConfManager(settings);

    private void set(String key, String value) {
        settings.put(KerbConfManager.KEY_PREFIX + key, value);
    }

    /** Every feature the notes look at is in use. */
    private void configureAll() {
        set("identityProviders", IDPS);
        set("preferredProxyHeader", "X-Forwarded-For");
        set("traditionalLoginJsmPrevented", "true");
        set("headerUsernameIpUnblockedList", "gateway.example.com");
        set("resourceServers", "[{\"id\":\"r\",\"enabled\":false},{\"id\":\"s\",\"enabled\":true}]");
    }

    /**
     * The anonymous class returns baseUrl, which lets a test pick the scheme; the display name is
     * fixed.
     */
    private UpgradeNotes.Instance instance(String baseUrl, HostApp hostApp) {
        ApplicationProperties applicationProperties = new ApplicationProperties() {
            @Override
            public String getDisplayName() {
                return "Jira";
            }

            @Override
            public String getBaseUrl(UrlMode urlMode) {
                return baseUrl;
            }
        };
        return UpgradeNotes.Instance.of(conf, new IdpConfManager(settings), applicationProperties, hostApp);
    }

    private UpgradeNotes.Instance instance() {
        return instance("https://jira.example.com", new JiraHostApp(settings));
    }

    /**
     * Optional.get throws when no note has the id, which fails the test.
     */
    private static UpgradeNote note(UpgradeNotes.Instance instance, String id) {
        return UpgradeNotes.all(instance).stream().filter(note -> note.getId().equals(id)).findFirst().get();
    }

    /** Each note's status, then the names of its affected providers. */
    private static Map<String, String> evaluated(UpgradeNotes.Instance instance) {
        Map<String, String> notes = new LinkedHashMap<>();
        // Joining with the prefix " " makes a note without affected providers read "CHECK " and
        // one with A and B read "CHECK A,B".
        UpgradeNotes.all(instance).forEach(note -> notes.put(note.getId(), note.getStatus() + note.getAffected().stream()
                .map(UpgradeNote.Affected::getName).collect(Collectors.joining(",", " ", ""))));
        return notes;
    }

    private JsonObject stored() {
        return JsonParser.parseString(conf.getUpgradeNotesState()).getAsJsonObject();
    }

    private List<String> required() {
        // The ids come back in stored order, and the assertions on update compare that order.
        return stored().getAsJsonArray("required").asList().stream().map(id -> id.getAsString()).collect(Collectors.toList());
    }

    @Test
    void instanceOfCapturesTheConfiguration() {
        // Empty settings leave proxy-count unused; the proxy header set by configureAll makes it
        // CHECK.
        assertEquals(UpgradeNote.Status.NOT_APPLICABLE, note(instance(), "proxy-count").getStatus());

        configureAll();
        UpgradeNotes.Instance jira = instance();
        assertEquals(UpgradeNote.Status.CHECK, note(jira, "proxy-count").getStatus());
        // The change text names the REST session endpoint for JiraHostApp but not for the plain
        // HostApp.
        assertTrue(note(jira, "prevent-traditional-login").getChange().contains("POST /rest/auth/1/session"));
        assertFalse(note(instance("https://jira.example.com", new HostApp(settings)), "prevent-traditional-login")
                .getChange().contains("POST /rest/auth/1/session"));
        assertEquals("A", note(jira, "saml-shared-signing-certificate").getAffected().get(0).getName());
        // Without an API tokens setting the action page is resource-servers; a fresh instance
        // built after setting it to true points at api-tokens.
        assertEquals("resource-servers", note(jira, "api-request-sessions").getPage());
        set("apiTokensEnabled", "true");
        assertEquals("api-tokens", note(instance(), "api-request-sessions").getPage());
    }

    @Test
    void allEvaluatesEveryNoteByItsRule() {
        // With nothing configured, no note is used by the configuration.
        assertTrue(UpgradeNotes.all(instance()).stream().noneMatch(UpgradeNote::isUsedByConfiguration));

        configureAll();
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("encrypted-saml-assertions", "APPLIES A");
        expected.put("saml-metadata-https", "APPLIES A");
        expected.put("saml-issuer", "CHECK A,B,C");
        expected.put("saml-single-assertion", "CHECK A,B,C");
        expected.put("saml-base-url", "CHECK A,B,C");
        // Notes that concern no single provider list none, hence the trailing space.
        expected.put("browser-bound-logins", "CHECK ");
        expected.put("oidc-require-mfa", "APPLIES O");
        expected.put("github-require-mfa", "APPLIES G");
        expected.put("proxy-count", "CHECK ");
        expected.put("prevent-traditional-login", "CHECK ");
        expected.put("header-authentication", "CHECK ");
        expected.put("pinned-tls-certificates", "CHECK A");
        expected.put("api-request-sessions", "CHECK ");
        expected.put("api-response-codes", "CHECK ");
        expected.put("saml-shared-signing-certificate", "APPLIES A");
        assertEquals(expected, evaluated(instance()));
        assertEquals("providers/a/metadata", note(instance(), "pinned-tls-certificates").getAffected().get(0).getPath());

        // SAML alone on an http base URL does not bind logins to the browser.
        set("identityProviders", "[{\"id\":\"c\",\"name\":\"C\",\"kind\":\"SAML\"}]");
        // C alone, a SAML provider on an http base URL, makes browser-bound-logins not applicable.
        assertEquals("NOT_APPLICABLE ", evaluated(instance("http://jira.example.com", new JiraHostApp(settings)))
                .get("browser-bound-logins"));
    }

    @Test
    void releasesNewestFirst() {
        assertEquals(Arrays.asList("8.16.1", "8.16.0"),
                UpgradeNotes.releases(instance()).stream().map(Version::getVersionNumber).collect(Collectors.toList()));
    }

    @Test
    void stateReadsTheStoredState() {
        // Nothing stored gives an empty state.
        assertEquals("{\"required\":[],\"reviews\":{}}", UpgradeNotes.state(conf).serialize());
        conf.setUpgradeNotesState("{\"required\":[\"saml-response-checks\"]}");
        // Gson builds the state through its private no-argument constructor, so reviews keeps its
        // empty map when the JSON leaves it out.
        assertEquals("{\"required\":[\"saml-response-checks\"],\"reviews\":{}}", UpgradeNotes.state(conf).serialize());
    }

    @Test
    void updateRequiresTheUsedNotesSinceTheSeenRelease() {
        set("preferredProxyHeader", "X-Forwarded-For");
        set("upgradeNotesSeenVersion", "8.15.2");
        // The stored ids before the update: one that the expected list shows replaced, and gone,
        // which no note has.
        conf.setUpgradeNotesState("{\"required\":[\"saml-response-checks\",\"gone\"]}");
        UpgradeNotesState state = UpgradeNotes.update(conf, instance(), Version.of("8.16.1"));
        assertEquals(state.serialize(), conf.getUpgradeNotesState());
        // No provider is configured, yet saml-issuer and saml-single-assertion take the place of
        // saml-response-checks, gone is dropped, and proxy-count is required because the proxy
        // header is set.
        assertEquals(Arrays.asList("saml-issuer", "saml-single-assertion", "proxy-count"), required());
        // The seen release moves to the given version.
        assertEquals("8.16.1", conf.getUpgradeNotesSeenVersion().get().toString());

        conf.setUpgradeNotesState("{\"required\": []}");
        UpgradeNotes.update(conf, instance(), Version.of("8.16.1"));
        // With the seen release already at 8.16.1 nothing new is required, and the stored string
        // is left as written, space included.
        assertEquals("{\"required\": []}", conf.getUpgradeNotesState());
    }

    @Test
    void updateFallsBackToTheSavedConfigurationsRelease() {
        configureAll();
        UpgradeNotes.update(conf, instance(), Version.of("8.16.1"));
        // With no seen release and no saved configuration release, update stores neither a state
        // nor a seen release.
        assertNull(conf.getUpgradeNotesState());
        assertTrue(conf.getUpgradeNotesSeenVersion().isEmpty());

        set("savedKssoConfigVersion", "8.16.0");
        // The saved configuration's 8.16.0 is the starting point, so only the notes of 8.16.1 are
        // required; the snapshot suffix is not stored with the seen release.
        UpgradeNotes.update(conf, instance(), Version.of("8.16.1-SNAPSHOT"));
        assertEquals(Arrays.asList("api-request-sessions", "api-response-codes", "saml-shared-signing-certificate"), required());
        assertEquals("8.16.1", conf.getUpgradeNotesSeenVersion().get().toString());
    }

    @Test
    void verifyMarksKnownNotesOnly() {
        conf.setUpgradeNotesState("{\"required\": []}");
        UpgradeNotes.verify(conf, instance(), Collections.singletonList("unknown"), "admin", "2026-12-16", "none");
        // With only unknown ids, nothing is recorded and the stored string stays as written.
        assertEquals("{\"required\": []}", conf.getUpgradeNotesState());

        UpgradeNotes.verify(conf, instance(), Arrays.asList("proxy-count", "unknown"), "admin", "2026-12-16", "Set to 2");
        // proxy-count gets a review though nothing here uses it, and unknown is skipped.
        assertEquals("{\"proxy-count\":{\"verified\":true,\"by\":\"admin\",\"date\":\"2026-12-16\",\"action\":\"Set to 2\"}}",
                stored().get("reviews").toString());
    }

    @Test
    void unverifyRecordsWhoAndWhen() {
        UpgradeNotes.verify(conf, instance(), Collections.singletonList("proxy-count"), "admin", "2026-12-16", "Set to 2");
        UpgradeNotes.unverify(conf, "proxy-count", "auditor", "2026-12-17");
        // The new review replaces the old one; its null action is left out, as Gson skips nulls by
        // default.
        assertEquals("{\"proxy-count\":{\"verified\":false,\"by\":\"auditor\",\"date\":\"2026-12-17\"}}",
                stored().get("reviews").toString());
    }

    @Test
    void idsOfTheRelease() {
        // The notes that came with 8.16.1, in their listed order.
        assertEquals(Arrays.asList("api-request-sessions", "api-response-codes", "saml-shared-signing-certificate"),
                UpgradeNotes.idsOf(instance(), "8.16.1"));
    }

    @Test
    void currentReleaseAndCompare() {
        // An older version gives the newest note release, 8.16.1; a newer snapshot gives its own
        // numbers without the suffix.
        assertEquals("8.16.1", UpgradeNotes.currentRelease(Version.of("8.15.0")).toString());
        assertEquals("8.17.2", UpgradeNotes.currentRelease(Version.of("8.17.2-SNAPSHOT")).toString());
        // Comparison goes by number: 8.16 equals 8.16.0, and 8.9.9 is below 8.16.0 though it sorts
        // after it as text.
        assertEquals(0, UpgradeNotes.compare(Version.of("8.16"), Version.of(8, 16, 0)));
        assertTrue(UpgradeNotes.compare(Version.of("8.9.9"), Version.of("8.16.0")) < 0);
        assertTrue(UpgradeNotes.compare(Version.of("9.0.0"), Version.of("8.16.1")) > 0);
    }
}
