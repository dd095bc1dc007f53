/*
 * Jira as the product that runs the plug-in.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class JiraHostApp extends HostApp {

    public JiraHostApp(PluginSettingsFactory pluginSettingsFactory) {
        super(pluginSettingsFactory);
    }
}
