/*
 * Stand-in for the host product's API, which is not served here: only the members this library
 * calls. In the host, the product hands the factory to the plug-in.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    /** The settings shared by the whole product. */
    PluginSettings createGlobalSettings();
}
