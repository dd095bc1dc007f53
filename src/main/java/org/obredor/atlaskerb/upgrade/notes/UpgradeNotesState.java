/*
 * Which upgrade notes an administrator must review, and who verified or unverified each note,
 * when and with what action. It is stored as one JSON string.
 */
package org.obredor.atlaskerb.upgrade.notes;

import com.google.gson.Gson;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class UpgradeNotesState {
    private static final Gson GSON = new Gson();

    /** Who last verified or unverified a note, and when. */
    private static final class Review {
        private final boolean verified;
        private final String by;
        private final String date;
        /** What was done about the note; null when it was unverified. */
        private final String action;

        private Review(boolean verified, String by, String date, String action) {
            this.verified = verified;
            this.by = by;
            this.date = date;
            this.action = action;
        }
    }

    private Set<String> required = new LinkedHashSet<>();
    private Map<String, Review> reviews = new LinkedHashMap<>();

    private UpgradeNotesState() {
    }

    /** A null or blank string gives an empty state. */
    public static UpgradeNotesState parse(String json) {
        return StringUtils.isBlank(json) ? new UpgradeNotesState() : GSON.fromJson(json, UpgradeNotesState.class);
    }

    public String serialize() {
        return GSON.toJson(this);
    }

    public void require(Collection<String> ids) {
        required.addAll(ids);
    }

    /** When oldId is required, the ids that replace it are required instead. */
    public void replaceRequired(String oldId, List<String> newIds) {
        if (required.remove(oldId)) {
            required.addAll(newIds);
        }
    }

    public void retainRequired(Set<String> ids) {
        required.retainAll(ids);
    }

    public void verify(List<String> ids, String by, String date, String action) {
        ids.forEach(id -> reviews.put(id, new Review(true, by, date, action)));
    }

    public void unverify(String id, String by, String date) {
        reviews.put(id, new Review(false, by, date, null));
    }
}
