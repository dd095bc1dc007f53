/*
 * A release of the plug-in, such as 8.16.1 or 8.16.1-SNAPSHOT. Only the three numbers take part in
 * comparisons; the text is kept as given.
 */
package org.obredor.atlaskerb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version {

    /** Up to three numbers separated by dots, then any suffix such as "-SNAPSHOT". */
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(.*)");

    private final int major;
    private final int minor;
    private final int patch;
    private final String text;

    private Version(int major, int minor, int patch, String text) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.text = text;
    }

    public static Version of(int major, int minor, int patch) {
        return new Version(major, minor, patch, major + "." + minor + "." + patch);
    }

    /**
     * A missing minor or patch part is 0, so "8.16" is 8.16.0.
     *
     * @throws IllegalArgumentException when the text does not start with a number
     */
    public static Version of(String version) {
        Matcher matcher = VERSION.matcher(version);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a version: " + version);
        }
        return new Version(part(matcher, 1), part(matcher, 2), part(matcher, 3), version);
    }

    private static int part(Matcher matcher, int group) {
        return matcher.group(group) == null ? 0 : Integer.parseInt(matcher.group(group));
    }

    /** The three numbers without any suffix, for example "8.16.1". */
    public String getVersionNumber() {
        return major + "." + minor + "." + patch;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        return text;
    }
}
