/*
 * Gives static access to one SharedPreferences file that holds both namespaced values and
 * promotion outcomes. The shared instance and the Storage object read and write that same file.
 * Namespaced entries are stored under "namespace.key" and outcomes under "outcome.<id>". Each
 * write is applied asynchronously after the in-memory preferences change.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SDK constants and the SharedPreferences-backed stores: variables/attributes (getStorage) and
 * per-namespace values and promotion outcomes (getInstance).
 */
public class SdkConstants {

    public static final String PREFERENCES_NAME = "abbi.io.sdk.preferences";
    public static final String PREFS_NAME = PREFERENCES_NAME;
    public static final String STORAGE_PREFIX = "abbi.io";
    public static final String STORAGE_TYPE = "ABBI_SDK_STORAGE";

    private static final SdkConstants INSTANCE = new SdkConstants();
    private static final Storage STORAGE = new Storage();

    public static SdkConstants getInstance() {
        return INSTANCE;
    }

    public static Storage getStorage() {
        return STORAGE;
    }

    private static SharedPreferences preferences() {
        return AppContextProvider.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Longs, ints, booleans and floats keep their preference type, and null removes the key.
     * Anything else, doubles included, is stored as its toString text, so a Double reads back as a
     * String.
     */
    private static void putValue(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
    }

    public Object get(String namespace, String key) {
        // For namespace "user" and key "name", the entry read is "user.name".
        return STORAGE.getObject(namespace + "." + key);
    }

    public void put(String namespace, String key, Object value) {
        STORAGE.putObject(namespace + "." + key, value);
    }

    public Outcome getOutcome(long promotionId) {
        String name = preferences().getString("outcome." + promotionId, null);
        // Outcomes are stored by enum name and rebuilt with valueOf; a promotion with no entry
        // gives null.
        return name == null ? null : Outcome.valueOf(name);
    }

    public void setPromotionOutcome(Long promotionId, Outcome outcome) {
        preferences().edit().putString("outcome." + promotionId, outcome.name()).apply();
    }

    /**
     * A promotion is still being seen while it was seen within the current session.
     */
    public boolean isSeeing(long promotionId) {
        // Answered by ViewTracker, not by the stored preferences.
        return ViewTracker.getInstance().isPromoSeenRecently(promotionId);
    }

    public static class Storage {

        public Object getObject(String key) {
            // Returns the value with the type putValue gave it, or null when the key is absent.
            return preferences().getAll().get(key);
        }

        public void putObject(String key, Object value) {
            SharedPreferences.Editor editor = preferences().edit();
            putValue(editor, key, value);
            editor.apply();
        }

        public void putAttribute(String namespace, String key, String value) {
            putObject(namespace + "." + key, value);
        }

        public void putAttributes(String namespace, Map attributes) {
            SharedPreferences.Editor editor = preferences().edit();
            // All entries go through one editor and one apply, so they are written together; a
            // null value removes its key.
            for (Object key : attributes.keySet()) {
                putValue(editor, namespace + "." + key, attributes.get(key));
            }
            editor.apply();
        }
    }
}
