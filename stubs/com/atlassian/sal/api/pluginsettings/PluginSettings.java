/*
 * Stand-in for the host product's API, which is not served here: only the members this library
 * calls. In the host, the product stores the settings.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    /** The value stored under the key, or null. */
    Object get(String key);

    /** Stores the value under the key and returns the value it replaces, or null. */
    Object put(String key, Object value);
}
