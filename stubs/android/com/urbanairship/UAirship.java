// Stand-in for the Airship push service's client (not available here): only the members the app calls.
// It keeps what it is given (alias, tags, the notifications switch) so that it can be read back, and sends
// nothing anywhere.
package com.urbanairship;

import android.app.Application;

import java.util.LinkedHashSet;
import java.util.Set;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final PushManager pushManager = new PushManager();

    /**
     * Every call makes a new instance and calls back at once on the calling thread; Airship's own
     * takeOff ignores any call after the first and readies itself in the background before calling
     * back.
     */
    public static void takeOff(Application application, OnReadyCallback readyCallback) {
        sharedAirship = new UAirship();
        if (readyCallback != null) {
            readyCallback.onAirshipReady(sharedAirship);
        }
    }

    public static UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public static class PushManager {
        private boolean userNotificationsEnabled;
        private String alias;
        private final Set<String> tags = new LinkedHashSet<>();

        public void setUserNotificationsEnabled(boolean enabled) {
            userNotificationsEnabled = enabled;
        }

        public boolean getUserNotificationsEnabled() {
            return userNotificationsEnabled;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        public Set<String> getTags() {
            return new LinkedHashSet<>(tags);
        }

        public TagEditor editTags() {
            return new TagEditor(this);
        }
    }

    /** Collects changes and applies them to the tag set together. */
    public static class TagEditor {
        private final PushManager pushManager;
        private final Set<String> toAdd = new LinkedHashSet<>();
        private final Set<String> toRemove = new LinkedHashSet<>();

        TagEditor(PushManager pushManager) {
            this.pushManager = pushManager;
        }

        public TagEditor addTag(String tag) {
            toRemove.remove(tag);
            toAdd.add(tag);
            return this;
        }

        public TagEditor removeTag(String tag) {
            toAdd.remove(tag);
            toRemove.add(tag);
            return this;
        }

        public void apply() {
            pushManager.tags.removeAll(toRemove);
            pushManager.tags.addAll(toAdd);
        }
    }
}
