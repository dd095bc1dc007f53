/*
 * Stand-in for the host product's settings store, for the tests and the example: the settings
 * live in a map for as long as this object does.
 */
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

public class MapPluginSettings implements PluginSettings, PluginSettingsFactory {
    private final Map<String, Object> values = new HashMap<>();

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }
}
