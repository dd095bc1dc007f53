/*
 * The plug-in's settings, kept as strings in the host's global plugin settings under keys that
 * start with KEY_PREFIX. Every getter reads the settings anew, so a change made through the host
 * is seen at once.
 */
package org.obredor.atlaskerb;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.vavr.control.Option;

import org.obredor.atlaskerb.utils.Version;

public class KerbConfManager {
    public static final String KEY_PREFIX = "org.obredor.atlaskerb.";

    private final PluginSettingsFactory pluginSettingsFactory;

    public KerbConfManager(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /** The header that carries the client's address behind a proxy; null when none is set. */
    public String getPreferredProxyHeader() {
        return get("preferredProxyHeader");
    }

    public boolean isTraditionalLoginPrevented() {
        return Boolean.parseBoolean(get("traditionalLoginPrevented"));
    }

    /** Traditional-login prevention for the service management customer portal only. */
    public boolean isTraditionalLoginJsmPrevented() {
        return Boolean.parseBoolean(get("traditionalLoginJsmPrevented"));
    }

    /** The addresses allowed to authenticate users by HTTP header; null when none are set. */
    public String getHeaderUsernameIpUnblockedListAsString() {
        return get("headerUsernameIpUnblockedList");
    }

    /** Null when API tokens were never turned on or off. */
    public Boolean isApiTokensEnabled() {
        return Option.of(get("apiTokensEnabled")).map(Boolean::valueOf).getOrNull();
    }

    /** The serialized UpgradeNotesState; null when none is stored. */
    public String getUpgradeNotesState() {
        return get("upgradeNotesState");
    }

    public void setUpgradeNotesState(String state) {
        put("upgradeNotesState", state);
    }

    /** The newest release whose upgrade notes were evaluated. */
    public Option<Version> getUpgradeNotesSeenVersion() {
        return Option.of(get("upgradeNotesSeenVersion")).map(Version::of);
    }

    public void setUpgradeNotesSeenVersion(Version version) {
        put("upgradeNotesSeenVersion", version.toString());
    }

    /** The release that last saved the configuration. */
    public Option<Version> getSavedKssoConfigVersion() {
        return Option.of(get("savedKssoConfigVersion")).map(Version::of);
    }

    private String get(String key) {
        return (String) pluginSettingsFactory.createGlobalSettings().get(KEY_PREFIX + key);
    }

    private void put(String key, String value) {
        pluginSettingsFactory.createGlobalSettings().put(KEY_PREFIX + key, value);
    }
}
