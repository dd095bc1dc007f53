/*
 * One upgrade note: what changed in a release, what an administrator should do about it, and how
 * it concerns this instance, as UpgradeNotes evaluated it.
 */
package org.obredor.atlaskerb.upgrade.notes;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.obredor.atlaskerb.utils.Version;

public final class UpgradeNote {

    public enum Status {
        /** The configuration is affected; the action is needed. */
        APPLIES,
        /** The configuration may be affected; the administrator should check. */
        CHECK,
        /** The configuration does not use what changed. */
        NOT_APPLICABLE
    }

    /** An identity provider the note concerns, with the page of the plug-in where it is set up. */
    public static final class Affected {
        private final String name;
        private final String path;

        public Affected(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }
    }

    private final String id;
    private final Version since;
    private final String title;
    private final String change;
    private final String action;
    /** The page of the plug-in the action is taken on; null when there is none. */
    private final String page;
    private final Status status;
    private final List<Affected> affected;
    private List<String> logCodes = Collections.emptyList();

    public UpgradeNote(String id, Version since, String title, String change, String action, String page,
                       Status status, List<Affected> affected) {
        this.id = id;
        this.since = since;
        this.title = title;
        this.change = change;
        this.action = action;
        this.page = page;
        this.status = status;
        this.affected = affected;
    }

    /** The codes of the log messages that tell of a failure this note explains. */
    public UpgradeNote withLogCodes(String... logCodes) {
        this.logCodes = Arrays.asList(logCodes);
        return this;
    }

    public String getId() {
        return id;
    }

    public Version getSince() {
        return since;
    }

    /** The release the note came with, as its version number. */
    public String getSinceVersion() {
        return since.getVersionNumber();
    }

    public String getTitle() {
        return title;
    }

    public String getChange() {
        return change;
    }

    public String getAction() {
        return action;
    }

    public String getPage() {
        return page;
    }

    public Status getStatus() {
        return status;
    }

    public List<Affected> getAffected() {
        return affected;
    }

    public List<String> getLogCodes() {
        return logCodes;
    }

    public boolean isUsedByConfiguration() {
        return status != Status.NOT_APPLICABLE;
    }
}
