/*
 * Builds a fixed list of upgrade notes from a snapshot of the instance's configuration and keeps,
 * in one serialized string held by KerbConfManager, which notes an administrator must review and
 * which are verified. Instance captures the configuration once, and each private builder turns
 * that snapshot into one UpgradeNote whose status and affected identity providers depend on it.
 * update compares the last seen release with the current one, requires the notes in between that
 * the configuration uses, and stores both the state and the new release. verify and unverify read
 * the stored state, change it and write it back; the synchronized methods keep these
 * read-modify-write steps from interleaving.
 */
package org.obredor.atlaskerb.upgrade.notes;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.identityproviders.IdpConfiguration;
import org.obredor.atlaskerb.identityproviders.oidc.OidcIdpConfiguration;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.saml.SamlIdpConfiguration;
import org.obredor.atlaskerb.saml.ServiceProviderFactory;
import org.obredor.atlaskerb.utils.Version;

/**
 * The upgrade notes, evaluated against an {@link Instance}, and the persisted state of which notes
 * are required and verified.
 */
public final class UpgradeNotes {

    /**
     * Release markers that the builders pass as each note's since value; update and releases
     * compare these against stored and running versions.
     */
    static final Version V8_16_0 = Version.of(8, 16, 0);
    static final Version V8_16_1 = Version.of(8, 16, 1);

    /** The newest release that has upgrade notes. */
    static final Version NEWEST = V8_16_1;

    /** Replaced note ids, old to the notes replacing them. */
    private static final Map<String, List<String>> REPLACED =
        Collections.singletonMap("saml-response-checks", Arrays.asList("saml-issuer", "saml-single-assertion"));

    /**
     * Only static members are used, so no instance is ever created.
     */
    private UpgradeNotes() {
    }

    /**
     * The instance the notes are evaluated against.
     */
    public static final class Instance {

        /**
         * Snapshot read by the note builders; the values are captured when the Instance is built,
         * so later configuration changes are not seen until a new Instance is made.
         */
        final String productName;
        final String baseUrl;
        /**
         * Mixed SAML and OIDC configurations; the saml and oidc helpers pick their kind out of it
         * by isSaml and isOidc before casting.
         */
        final Collection<IdpConfiguration> idps;
        final boolean httpsBaseUrl;
        final boolean behindProxy;
        /**
         * Set by of when either the general or the JSM variant of traditional-login prevention is
         * on.
         */
        final boolean traditionalLoginPrevented;
        final boolean jira;
        final boolean headerAuth;
        final boolean apiTokens;
        final boolean resourceServers;

        /**
         * Leaves apiTokens and resourceServers false, so with this constructor the two 8.16.1 API
         * notes always come out NOT_APPLICABLE.
         */
        Instance(String productName, String baseUrl, Collection<IdpConfiguration> idps, boolean httpsBaseUrl,
                 boolean behindProxy, boolean traditionalLoginPrevented, boolean jira, boolean headerAuth) {
            this(productName, baseUrl, idps, httpsBaseUrl, behindProxy, traditionalLoginPrevented, jira, headerAuth,
                 false, false);
        }

        Instance(String productName, String baseUrl, Collection<IdpConfiguration> idps, boolean httpsBaseUrl,
                 boolean behindProxy, boolean traditionalLoginPrevented, boolean jira, boolean headerAuth,
                 boolean apiTokens, boolean resourceServers) {
            this.productName = productName;
            this.baseUrl = baseUrl;
            this.idps = idps;
            this.httpsBaseUrl = httpsBaseUrl;
            this.behindProxy = behindProxy;
            this.traditionalLoginPrevented = traditionalLoginPrevented;
            this.jira = jira;
            this.headerAuth = headerAuth;
            this.apiTokens = apiTokens;
            this.resourceServers = resourceServers;
        }

        /**
         * Reads every flag from the live managers: proxy use means a preferred proxy header is
         * set, header authentication means the unblocked IP list string is not blank, and a null
         * from isApiTokensEnabled counts as off because Boolean.TRUE.equals(null) is false. The
         * identity providers are placed in a new ArrayList before being stored.
         */
        public static Instance of(KerbConfManager kerbConfManager, IdpConfManager idpConfManager,
                                  ApplicationProperties applicationProperties, HostApp hostApp) {
            return new Instance(
                applicationProperties.getDisplayName(),
                applicationProperties.getBaseUrl(UrlMode.CANONICAL),
                new ArrayList<>(idpConfManager.getIdentityProviders()),
                StringUtils.startsWithIgnoreCase(applicationProperties.getBaseUrl(UrlMode.CANONICAL), "https://"),
                kerbConfManager.getPreferredProxyHeader() != null,
                kerbConfManager.isTraditionalLoginPrevented() || kerbConfManager.isTraditionalLoginJsmPrevented(),
                hostApp instanceof JiraHostApp,
                StringUtils.isNotBlank(kerbConfManager.getHeaderUsernameIpUnblockedListAsString()),
                Boolean.TRUE.equals(kerbConfManager.isApiTokensEnabled()),
                hostApp.isAnyResourceServerEnabled());
        }
    }

    /** All notes, evaluated against the instance. */
    public static List<UpgradeNote> all(Instance instance) {
        // Each call rebuilds every note from the instance, so statuses always reflect the snapshot
        // passed in; the list order is the order callers receive the notes in.
        return Arrays.asList(
            encryptedAssertions(instance),
            httpMetadata(instance),
            samlIssuer(instance),
            samlSingleAssertion(instance),
            samlBaseUrl(instance),
            browserBinding(instance),
            oidcRequireMfa(instance),
            githubRequireMfa(instance),
            proxyCount(instance),
            traditionalLogin(instance),
            headerAuth(instance),
            pinnedTls(instance),
            apiRequestSessions(instance),
            apiResponseCodes(instance),
            samlSharedSigningCertificate(instance));
    }

    /** The distinct releases the notes were introduced in, newest first. */
    public static List<Version> releases(Instance instance) {
        // distinctBy keeps the first note seen for each version number, and the comparator swaps
        // its arguments to sort newest first. With twelve 8.16.0 notes and three 8.16.1 notes this
        // yields [8.16.1, 8.16.0].
        return all(instance).stream()
                            .map(UpgradeNote::getSince)
                            .filter(distinctBy(Version::getVersionNumber))
                            .sorted((a, b) -> compare(b, a))
                            .collect(Collectors.toList());
    }

    public static UpgradeNotesState state(KerbConfManager conf) {
        // Parses the stored string as it is, without expanding replaced ids or dropping unknown
        // ones.
        return UpgradeNotesState.parse(conf.getUpgradeNotesState());
    }

    /**
     * The stored state with replaced notes expanded and required ids of unknown notes dropped.
     */
    static UpgradeNotesState state(KerbConfManager conf, Instance instance) {
        UpgradeNotesState state = state(conf);
        // Replacement must run before the retain step: the old id is not the id of any current
        // note, so filtering first would drop it before it could be mapped to its replacements.
        REPLACED.forEach(state::replaceRequired);
        // Required ids that match no note built for this instance are removed; the adjusted state
        // is returned but not written back here.
        state.retainRequired(all(instance).stream()
                                          .map(UpgradeNote::getId)
                                          .collect(Collectors.toSet()));
        return state;
    }

    /**
     * After an upgrade, requires the notes introduced after the last seen release, up to the current
     * one, that the configuration uses, and records the current release as seen.
     */
    public static synchronized UpgradeNotesState update(KerbConfManager conf, Instance instance, Version running) {
        // Loads the state with replacements expanded and unknown ids dropped, so the stored string
        // written below never carries them.
        UpgradeNotesState state = state(conf, instance);
        // When no seen release has been stored yet, the release recorded for the saved
        // configuration is used instead; vavr calls the supplier only when the first Option is
        // empty.
        Option<Version> seen = conf.getUpgradeNotesSeenVersion()
                                   .orElse(conf::getSavedKssoConfigVersion);
        Version current = currentRelease(running);
        // Nothing is required or stored when no release is known at all, or when the seen release
        // is equal to or newer than the current one, as after a repeated start or a downgrade.
        // Example: seen 8.15.2 and running 8.16.3 give current 8.16.3, so every note with a since
        // in the range after 8.15.2 up to 8.16.3 that the configuration uses is required; with
        // seen 8.16.0 only the 8.16.1 notes qualify.
        if (!seen.isEmpty() && compare(seen.get(), current) < 0) {
            state.require(all(instance).stream()
                                       .filter(note -> compare(note.getSince(), seen.get()) > 0)
                                       .filter(note -> compare(note.getSince(), current) <= 0)
                                       .filter(UpgradeNote::isUsedByConfiguration)
                                       .map(UpgradeNote::getId)
                                       .collect(Collectors.toList()));
            conf.setUpgradeNotesState(state.serialize());
            // Storing the current release makes the next call with the same running version skip
            // this block.
            conf.setUpgradeNotesSeenVersion(current);
        }
        return state;
    }

    public static synchronized void verify(KerbConfManager conf, Instance instance, List<String> ids,
                                           String by, String date, String action) {
        // Only ids of notes built for this instance are accepted; unknown ids in the request are
        // silently ignored.
        Set<String> known = all(instance).stream().map(UpgradeNote::getId).collect(Collectors.toSet());
        List<String> verified = ids.stream().filter(known::contains).collect(Collectors.toList());
        // When none of the ids are known the stored state is neither read nor rewritten.
        if (verified.isEmpty()) {
            return;
        }
        // Reads the stored state directly, without the replacement and retain steps of state(conf,
        // instance), and writes it back after marking the ids.
        UpgradeNotesState state = state(conf);
        state.verify(verified, by, date, action);
        conf.setUpgradeNotesState(state.serialize());
    }

    /**
     * The id is not checked against the known notes before the state is changed and stored.
     */
    public static synchronized void unverify(KerbConfManager conf, String id, String by, String date) {
        UpgradeNotesState state = state(conf);
        state.unverify(id, by, date);
        conf.setUpgradeNotesState(state.serialize());
    }

    /** The ids of the notes introduced in the given release. */
    public static List<String> idsOf(Instance instance, String release) {
        // Matches the release as a string against each note's since version, so the caller must
        // pass it in the same form getSinceVersion produces.
        return all(instance).stream()
                            .filter(note -> note.getSinceVersion().equals(release))
                            .map(UpgradeNote::getId)
                            .collect(Collectors.toList());
    }

    /**
     * The newer of the running release and {@link #NEWEST}, reduced to its version number.
     */
    static Version currentRelease(Version running) {
        // The stream always holds two values, so orElse is never reached. The result is rebuilt
        // from the version number alone, and NEWEST sets a floor: running 8.15.0 gives 8.16.1,
        // running 8.17.2 gives 8.17.2. When the two compare equal, Stream.max keeps the first one,
        // the running version.
        return java.util.stream.Stream.of(running, NEWEST)
                                      .max(UpgradeNotes::compare)
                                      .map(version -> Version.of(version.getVersionNumber()))
                                      .orElse(running);
    }

    /**
     * The returned predicate is stateful: its set lives as long as the predicate, so each call
     * gives a fresh filter that passes an item only the first time its key is added. It suits a
     * single sequential stream.
     */
    private static <T> Predicate<T> distinctBy(Function<T, Object> key) {
        Set<Object> seen = new HashSet<>();
        return item -> seen.add(key.apply(item));
    }

    /**
     * Orders versions by major, then minor, then patch only; versions equal in these three parts
     * compare as equal even if their version number strings differ.
     */
    static int compare(Version a, Version b) {
        return Comparator.comparingInt(Version::getMajor)
            .thenComparingInt(Version::getMinor)
            .thenComparingInt(Version::getPatch)
            .compare(a, b);
    }

    /**
     * Lists SAML identity providers that require encrypted assertions, each linked to its SAML
     * settings page; any listed provider makes the note APPLIES.
     */
    private static UpgradeNote encryptedAssertions(Instance instance) {
        List<UpgradeNote.Affected> affected = saml(instance, SamlIdpConfiguration::isEncryptedAssertionsRequired,
                                       idp -> "providers/" + idp.getId() + "/samlsettings");
        return new UpgradeNote("encrypted-saml-assertions", V8_16_0,
            "Encrypted SAML assertions",
            "Assertions encrypted with RSA-1_5 key transport or a CBC block cipher (AES-CBC, Triple DES) are no longer accepted by default.",
            "Log in through each identity provider listed. If logins fail with KSSO-C8VBOH42GK, configure the identity provider to use AES-GCM and RSA-OAEP, stop requiring encrypted assertions, or turn on allowWeakSamlEncryptionAlgorithms on the Dark Features page.",
            "dark-features", affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES, affected)
            .withLogCodes("KSSO-C8VBOH42GK");
    }

    private static UpgradeNote httpMetadata(Instance instance) {
        List<UpgradeNote.Affected> affected = saml(instance,
                idp -> StringUtils.startsWithIgnoreCase(idp.getMetadataUrl(), "http://"),
                idp -> "providers/" + idp.getId() + "/metadata");
        return new UpgradeNote("saml-metadata-https", V8_16_0,
            "SAML metadata over HTTPS only",
            "Identity provider metadata is only fetched over HTTPS. Metadata URLs starting with http:// are no longer refreshed, so certificate changes at the identity provider are not picked up.",
            "Change the metadata URL of each identity provider listed to https://, or upload its metadata manually and keep it up to date. If an identity provider can only serve its metadata over http, turn on allowHttpSamlMetadata on the Dark Features page.",
            "dark-features", affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES, affected);
    }

    /**
     * Every SAML provider is listed with its test page, so the note is CHECK whenever at least one
     * SAML provider exists and NOT_APPLICABLE otherwise.
     */
    private static UpgradeNote samlIssuer(Instance instance) {
        List<UpgradeNote.Affected> affected = saml(instance, idp -> true, idp -> "providers/" + idp.getId() + "/test");
        return new UpgradeNote("saml-issuer", V8_16_0,
            "SAML issuer must match the entity ID",
            "The issuer of a SAML response must match the identity provider's entity ID. An identity provider without a stored entity ID stores it at its first login.",
            "Log in through each SAML identity provider listed. If logins fail with KSSO-FYVKRCPHG9 because the identity provider's entity ID has changed, update its metadata in Obredor SSO. If an identity provider legitimately uses several issuers, turn on allowAnySamlIssuer on the Dark Features page.",
            "dark-features", affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK, affected)
            .withLogCodes("KSSO-FYVKRCPHG9");
    }

    /**
     * Same selection as samlIssuer: any SAML provider makes this a CHECK note.
     */
    private static UpgradeNote samlSingleAssertion(Instance instance) {
        List<UpgradeNote.Affected> affected = saml(instance, idp -> true, idp -> "providers/" + idp.getId() + "/test");
        return new UpgradeNote("saml-single-assertion", V8_16_0,
            "One assertion per SAML response",
            "A SAML response may carry only one assertion.",
            "Log in through each SAML identity provider listed. If logins fail with KSSO-88PIZI3ECM, configure the identity provider to send a single assertion, or turn on allowMultipleSamlAssertions on the Dark Features page.",
            "dark-features", affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK, affected)
            .withLogCodes("KSSO-88PIZI3ECM");
    }

    /**
     * Same selection as samlIssuer; the change text embeds the instance's base URL so the
     * administrator sees the address that must match.
     */
    private static UpgradeNote samlBaseUrl(Instance instance) {
        List<UpgradeNote.Affected> affected = saml(instance, idp -> true, idp -> "providers/" + idp.getId() + "/test");
        return new UpgradeNote("saml-base-url", V8_16_0,
            "SAML responses addressed to the base URL",
            "The recipient, destination and audience of a SAML response must be this service provider's address on the base URL, " + instance.baseUrl + ".",
            "Log in through each SAML identity provider listed. If logins fail with KSSO-G9C6H7ZA9Z, configure the identity provider with the addresses on the base URL, or, if it must use another host name, add that base URL to additionalSamlBaseUrls on the Dark Features page.",
            "dark-features", affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK, affected)
            .withLogCodes("KSSO-G9C6H7ZA9Z");
    }

    /**
     * Because && binds tighter than ||, an OIDC provider always makes the note apply, while a SAML
     * provider does so only with an HTTPS base URL. No providers are listed, only the status
     * changes.
     */
    private static UpgradeNote browserBinding(Instance instance) {
        boolean applies = instance.idps.stream()
                .anyMatch(idp -> idp.isOidc() || idp.isSaml() && instance.httpsBaseUrl);
        return new UpgradeNote("browser-bound-logins", V8_16_0,
            "Logins finish in the browser that started them",
            "A login started from " + instance.productName + " must be finished in the same browser and on the base URL's host name. For SAML this applies when the base URL uses HTTPS. Safari 12 and older cannot finish such logins.",
            "Check whether users reach " + instance.productName + " on other host names than the base URL, such as a short intranet name, and redirect those to the base URL. The checks can be turned off on the Dark Features page.",
            "dark-features", applies ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE, Collections.emptyList())
            .withLogCodes("KSSO-RJKUDRKRBO", "KSSO-7QX4WN2MZD");
    }

    /**
     * Selects OIDC providers that support MFA, have it required, and whose kind has no OIDC
     * library representation; providers of a kind that has one are left out.
     */
    private static UpgradeNote oidcRequireMfa(Instance instance) {
        List<UpgradeNote.Affected> affected = oidc(instance, idp -> idp.mfaSupported()
                && idp.mfaRequired()
                && OidcIdpConfiguration.getOidcLibRepresentation(idp.getKind()).isEmpty());
        return new UpgradeNote("oidc-require-mfa", V8_16_0,
            "Require MFA for OpenID Connect",
            "With Require MFA on, the ID token's amr claim must contain the required values, \"mfa\" unless other values are configured.",
            "Log in through each identity provider listed. If logins fail with KSSO-SC45AM95L3, make the identity provider send these values, or set 'Required amr values' on its Enforce MFA page.",
            null, affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES, affected)
            .withLogCodes("KSSO-SC45AM95L3");
    }

    /**
     * Lists GitHub providers whose configuration still has MFA required, linked to their MFA page.
     */
    private static UpgradeNote githubRequireMfa(Instance instance) {
        List<UpgradeNote.Affected> affected = oidc(instance, idp -> idp.getKind() == IdpConfiguration.Kind.GITHUB
                && idp.mfaRequired());
        return new UpgradeNote("github-require-mfa", V8_16_0,
            "Require MFA for GitHub",
            "GitHub sign-in does not report how the user authenticated, so Require MFA is not supported for GitHub identity providers and is shown as off. Logins are not affected.",
            "Require two-factor authentication in your GitHub organization instead.",
            null, affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES, affected);
    }

    /**
     * CHECK only when a preferred proxy header is configured; no providers are listed.
     */
    private static UpgradeNote proxyCount(Instance instance) {
        return new UpgradeNote("proxy-count", V8_16_0,
            "Number of proxy servers",
            "With \"" + instance.productName + " is fronted by a proxy server\" on, the client IP used for IP restrictions is read from X-Forwarded-For according to a new setting: the number of proxy servers, 1 by default.",
            "Count the proxy servers between users and " + instance.productName + ", including CDNs and load balancers, and set that number on the proxy page.",
            "proxy-rule", instance.behindProxy ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE, Collections.emptyList());
    }

    /**
     * The change and action texts gain the Jira session endpoint when the host is Jira; the note
     * is CHECK only when some form of traditional-login prevention is on.
     */
    private static UpgradeNote traditionalLogin(Instance instance) {
        String change = "Prevent traditional login also covers REST password logins on every API version"
                + (instance.jira ? ", including Jira's POST /rest/auth/1/session." : ".");
        String action = (instance.jira ? "Search the access logs for POST /rest/auth/1/session. Integrations found there"
                : "Integrations that log in with a username and password")
                + " need an API token or an account allowed to use traditional login.";
        return new UpgradeNote("prevent-traditional-login", V8_16_0,
            "Prevent traditional login", change, action,
            "disableLogin", instance.traditionalLoginPrevented ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE, Collections.emptyList());
    }

    /**
     * CHECK only when the header authentication allowed list is not blank.
     */
    private static UpgradeNote headerAuth(Instance instance) {
        return new UpgradeNote("header-authentication", V8_16_0,
            "HTTP header authentication",
            "HTTP header authentication always compares the address of the server connecting to " + instance.productName + " with the allowed list.",
            "Log in through the gateway, and check that the allowed list contains the gateway's own address.",
            "usernameFromHeader", instance.headerAuth ? UpgradeNote.Status.CHECK : UpgradeNote.Status.NOT_APPLICABLE, Collections.emptyList());
    }

    /**
     * Covers both SAML and OIDC providers with a non-blank TLS fingerprint, linking SAML ones to
     * their metadata page and all others to their OIDC settings page.
     */
    private static UpgradeNote pinnedTls(Instance instance) {
        List<UpgradeNote.Affected> affected = instance.idps.stream()
                .filter(idp -> StringUtils.isNotBlank(idp.getTlsFingerprint()))
                .map(idp -> new UpgradeNote.Affected(idp.getName(),
                    "providers/" + idp.getId() + (idp.isSaml() ? "/metadata" : "/oidcsettings")))
                .collect(Collectors.toList());
        return new UpgradeNote("pinned-tls-certificates", V8_16_0,
            "Pinned TLS certificates",
            "A TLS certificate pinned for an identity provider's metadata or discovery URL must be the server's own certificate, or one in the chain that issued it.",
            "Refresh the metadata or discovery of each identity provider listed. If the certificate is refused, pin the certificate the server presents.",
            null, affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK, affected);
    }

    /**
     * The link target is the API tokens page when API tokens are on, otherwise the resource
     * servers page; the note is CHECK when either feature is on and NOT_APPLICABLE only when both
     * are off.
     */
    private static UpgradeNote apiRequestSessions(Instance instance) {
        return new UpgradeNote("api-request-sessions", V8_16_1,
            "No sessions from API token and OAuth access token requests",
            "A request authenticated with an API token or an OAuth access token is logged in for that request only. "
                    + "Obredor SSO ends the session afterwards and no longer sets a remember-me cookie, so the session "
                    + "cookie from one request cannot stand in for the token on the next. This keeps the token's expiry, "
                    + "IP restriction and revocation in force for every request.",
            "Run the integrations that use API tokens or OAuth access tokens against a test environment. An integration "
                    + "that sends the token only on the first request and then relies on the session cookie, such as "
                    + "JSESSIONID, gets 401 or the login page on later requests; make it send the token on every request.",
            instance.apiTokens ? "api-tokens" : "resource-servers",
            !instance.apiTokens && !instance.resourceServers ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
            Collections.emptyList());
    }

    /**
     * Uses the same link target and status rule as apiRequestSessions.
     */
    private static UpgradeNote apiResponseCodes(Instance instance) {
        return new UpgradeNote("api-response-codes", V8_16_1,
            "HTTP status codes on API token and OAuth access token requests",
            "A request authenticated with an API token or an OAuth access token now gets the HTTP status code that "
                    + instance.productName + " responds with. Before, Obredor SSO replaced the error statuses "
                    + "400 Bad Request, 401 Unauthorized, 403 Forbidden and 404 Not Found with 200 OK, and dropped "
                    + "errors the product sent as error responses, so a failed request could look successful.",
            "Check integrations that use API tokens or OAuth access tokens. An integration that treats 200 as success "
                    + "but finds errors in the response body, or that works around a 200 for a missing page or a "
                    + "missing permission, now gets 4xx and 5xx statuses and must handle them as errors.",
            instance.apiTokens ? "api-tokens" : "resource-servers",
            !instance.apiTokens && !instance.resourceServers ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.CHECK,
            Collections.emptyList());
    }

    /**
     * Lists SAML providers with no stored entity ID for which idpSharingSigningCert returns a
     * non-null value when given the full provider list, each linked to its metadata page; any
     * listed provider makes the note APPLIES.
     */
    private static UpgradeNote samlSharedSigningCertificate(Instance instance) {
        List<UpgradeNote.Affected> affected = saml(instance,
                idp -> StringUtils.isBlank(idp.getIdpEntityId())
                        && ServiceProviderFactory.idpSharingSigningCert(idp, instance.idps) != null,
                idp -> "providers/" + idp.getId() + "/metadata");
        return new UpgradeNote("saml-shared-signing-certificate", V8_16_1,
            "SAML identity providers sharing a signing certificate",
            "Logins through a SAML identity provider without a stored entity ID are refused when another "
                    + "identity provider trusts the same signing certificate. The scheduled metadata refresh "
                    + "stores missing entity IDs from metadata URLs on HTTPS.",
            "Refresh, upload or paste the metadata on the Metadata page of each identity provider listed; "
                    + "that stores its entity ID. Then log in through it.",
            null, affected.isEmpty() ? UpgradeNote.Status.NOT_APPLICABLE : UpgradeNote.Status.APPLIES, affected)
            .withLogCodes("KSSO-TYQZQBOVND");
    }

    /**
     * Filters on isSaml before casting, so the cast applies only to providers reporting SAML; the
     * caller's predicate and path function then pick and link the affected providers by name.
     */
    private static List<UpgradeNote.Affected> saml(Instance instance, Predicate<SamlIdpConfiguration> filter,
                                       Function<SamlIdpConfiguration, String> path) {
        return instance.idps.stream()
                            .filter(IdpConfiguration::isSaml)
                            .map(SamlIdpConfiguration.class::cast)
                            .filter(filter)
                            .map(idp -> new UpgradeNote.Affected(idp.getName(), path.apply(idp)))
                            .collect(Collectors.toList());
    }

    /**
     * Same pattern for OIDC providers, but every listed provider always links to its MFA page.
     */
    private static List<UpgradeNote.Affected> oidc(Instance instance, Predicate<OidcIdpConfiguration> filter) {
        return instance.idps.stream()
                            .filter(IdpConfiguration::isOidc)
                            .map(OidcIdpConfiguration.class::cast)
                            .filter(filter)
                            .map(idp -> new UpgradeNote.Affected(idp.getName(), "providers/" + idp.getId() + "/mfa"))
                            .collect(Collectors.toList());
    }
}
