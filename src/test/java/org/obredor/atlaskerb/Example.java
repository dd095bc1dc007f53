/*
 * Shows the library at work. The host's part is played here: stand-in settings and application
 * properties, and spring-test's mock servlet request and response.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.MapPluginSettings;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.util.Collections;

import org.obredor.atlaskerb.hostapp.JiraHostApp;
import org.obredor.atlaskerb.saml.IdpConfManager;
import org.obredor.atlaskerb.upgrade.notes.UpgradeNote;
import org.obredor.atlaskerb.upgrade.notes.UpgradeNotes;
import org.obredor.atlaskerb.utils.CookieUtil;
import org.obredor.atlaskerb.utils.Version;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class Example {

    public static void main(String[] args) {
        // One in-memory settings store serves every manager below, so each reads what is put here;
        // keys carry KEY_PREFIX because the managers prepend it on every read.
        MapPluginSettings settings = new MapPluginSettings();
        // A SAML provider and an OpenID Connect one; IdpConfManager picks each entry's class by
        // its kind field.
        settings.put(KerbConfManager.KEY_PREFIX + "identityProviders", "["
                + "{\"id\":\"corp\",\"name\":\"Corporate SAML\",\"kind\":\"SAML\",\"metadataUrl\":\"http://idp.example.com/metadata\"},"
                + "{\"id\":\"cloud\",\"name\":\"Cloud OIDC\",\"kind\":\"OIDC\",\"mfaSupported\":true,\"mfaRequired\":true}]");
        settings.put(KerbConfManager.KEY_PREFIX + "preferredProxyHeader", "X-Forwarded-For");
        // 8.15.2 marks the last release whose notes were evaluated, so the update to 8.16.1 below
        // has later notes to require.
        settings.put(KerbConfManager.KEY_PREFIX + "upgradeNotesSeenVersion", "8.15.2");
        ApplicationProperties applicationProperties = new ApplicationProperties() {
            @Override
            public String getDisplayName() {
                return "Jira";
            }

            @Override
            public String getBaseUrl(UrlMode urlMode) {
                // An https base URL; the tests show that with http, a SAML-only setup leaves the
                // browser-bound-logins note not applicable.
                return "https://jira.example.com";
            }
        };

        KerbConfManager conf = new KerbConfManager(settings);
        UpgradeNotes.Instance instance = UpgradeNotes.Instance.of(conf, new IdpConfManager(settings),
                applicationProperties, new JiraHostApp(settings));
        for (UpgradeNote note : UpgradeNotes.all(instance)) {
            // The id is padded to 32 columns and the status to 15, then each affected provider
            // follows with the path of its page.
            System.out.printf("%-32s %-15s", note.getId(), note.getStatus());
            note.getAffected().forEach(idp -> System.out.print(" " + idp.getName() + " (" + idp.getPath() + ")"));
            System.out.println();
        }
        System.out.println("releases: " + UpgradeNotes.releases(instance));
        // Stores the ids of the notes this configuration uses and records 8.16.1 as the seen
        // release, which the last of these prints read back.
        UpgradeNotes.update(conf, instance, Version.of("8.16.1"));
        // Only known ids get a review; proxy-count is one, and the proxy header set above puts it
        // in use.
        UpgradeNotes.verify(conf, instance, Collections.singletonList("proxy-count"), "admin", "2026-12-16", "Set 2 proxy servers");
        System.out.println("state: " + UpgradeNotes.state(conf).serialize());
        System.out.println("seen release: " + conf.getUpgradeNotesSeenVersion().get());

        MockHttpServletRequest login = new MockHttpServletRequest();
        login.setContextPath("/jira");
        MockHttpServletResponse response = new MockHttpServletResponse();
        CookieUtil.setPreviouslyUsedIdpAndUsernameCookie("corp", "alice", new HttpServletRequestFacade(login),
                new HttpServletResponseFacade(response));
        System.out.println("Set-Cookie, as the mock container sends it: " + response.getHeader("Set-Cookie"));

        MockHttpServletRequest next = new MockHttpServletRequest();
        // The response's cookies go on a fresh request, as a browser would send them back on its
        // next call.
        next.setCookies(response.getCookies());
        HttpServletRequestFacade request = new HttpServletRequestFacade(next);
        // Both reads return an Option, and get throws when the cookie was not found.
        System.out.println("identity provider: " + CookieUtil.getPreviouslyUsedIdpId(request).get()
                + ", username: " + CookieUtil.getPreviouslyUsedUsername(request).get());
    }
}
