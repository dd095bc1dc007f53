/*
 * The product that runs the plug-in. This class serves every product that needs nothing of its
 * own; a product that does has a subclass, such as JiraHostApp.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;

import io.vavr.collection.Stream;
import io.vavr.control.Option;

import java.util.Map;

import org.obredor.atlaskerb.KerbConfManager;

public class HostApp {
    /** The OAuth resource servers, stored as one JSON list of objects with an "enabled" flag. */
    private static final String RESOURCE_SERVERS = KerbConfManager.KEY_PREFIX + "resourceServers";

    private final PluginSettingsFactory pluginSettingsFactory;

    public HostApp(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /** Whether any resource server accepts OAuth access tokens. */
    public boolean isAnyResourceServerEnabled() {
        return Option.of((String) pluginSettingsFactory.createGlobalSettings().get(RESOURCE_SERVERS))
                     .map(json -> new Gson().fromJson(json, Map[].class))
                     .exists(servers -> Stream.of(servers).exists(server -> Boolean.TRUE.equals(server.get("enabled"))));
    }
}
