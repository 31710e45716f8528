package abbi.io.abbisdk.providers;

import abbi.io.abbisdk.Logger;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class MultiprocessPerferencesProvider extends ContentProvider {

    /**
     * Null in a process until initUris runs there; getType reads it directly.
     */
    public static String authority;

    /**
     * Computed from the first context seen and then reused for the rest of the process.
     */
    private static String cachedAuthority = null;

    private static UriMatcher uriMatcher;

    public static Uri contentUri;

    /**
     * Each getString issues a fresh query through the resolver rather than caching values.
     */
    public static class VariableReader {

        private Context context;

        private VariableReader(Context context) {
            this.context = context;
        }

        public VariableEditor edit() {
            return new VariableEditor(context);
        }

        public String getString(final String key, final String defaultValue) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(buildContentUri(context, key, "string"), null, null, null, null);
            // Returns defaultValue when the key is absent, since query then yields a cursor with
            // no rows.
            return readFirstString(cursor, defaultValue);
        }
    }

    /**
     * Values accumulate in one ContentValues until apply; a null value put here is later turned
     * into a removal by insert.
     */
    public static class VariableEditor {

        private ContentValues values = new ContentValues();

        Context context;

        private VariableEditor(Context context) {
            this.context = context;
        }

        public VariableEditor putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public void apply() {
            Logger.log("ABBI setVariable apply() ", MultiprocessPerferencesProvider.class.getName(),Log.DEBUG);
            Logger.log("ABBI setVariable apply() - ctx [" + context + "]", MultiprocessPerferencesProvider.class.getName(),Log.DEBUG);
            Logger.log("ABBI MultiprocessSharedPreferences apply()", MultiprocessPerferencesProvider.class.getName(),Log.DEBUG);
            // The segments "key" and "type" are placeholders that only satisfy the two-segment
            // matcher; insert ignores the path and writes every entry in values, so e.g.
            // putString("a","1").putString("b","2") stores both keys in one call.
            context.getContentResolver().insert(buildContentUri(context, "key", "type"), values);
        }
    }

    public static String getAuthority(Context context) {
        if (cachedAuthority == null) {
            // E.g. package com.example.app gives authority
            // com.example.app.abbi.io.abbisdk.providers.multiprocesspreferences.PREFFERENCE_AUTHORITY,
            // so each host app gets its own provider name.
            cachedAuthority = context.getPackageName() + ".abbi.io.abbisdk.providers.multiprocesspreferences.PREFFERENCE_AUTHORITY";
        }
        return cachedAuthority;
    }

    public static VariableReader getReader(Context context) {
        return new VariableReader(context);
    }

    private static final Uri buildContentUri(Context context, String key, String type) {
        if (contentUri == null) {
            initUris(context);
        }

        Uri uri = contentUri.buildUpon().appendPath(key).appendPath(type).build();
        Logger.log("getContentUri [" + uri.toString() + "]",MultiprocessPerferencesProvider.class.getName(),Log.DEBUG);
        return uri;
    }

    private static String readFirstString(Cursor cursor, String defaultValue) {
        String result = defaultValue;

        // A null cursor or one with no rows leaves the default; a non-null cursor is closed either
        // way.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    private static void initUris(Context context) {
        authority = MultiprocessPerferencesProvider.getAuthority(context);

        final int MULTIPLE = 0x010000;

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "*/*", MULTIPLE);

        /*
         * Create the content Uris once, they are immutable
         */
        contentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            // Any matching URI clears every preference, not just the key in the path, and the
            // method reports 0 rows regardless.
            case 0x010000:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                preferences.edit().clear().commit();
                return 0;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Same MIME type for every URI, built from the static authority.
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @SuppressLint("NewApi")
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(getClass().getName(), "Multiprocess Sharedrpefernces insert ");
        Logger.log("Multiprocess Sharedrpefernces insert " + uri.toString() ,getClass().getName(),Log.DEBUG);
        // The URI path is only checked for shape here; keys and values come from the
        // ContentValues.
        switch (uriMatcher.match(uri)) {
            case 0x010000:
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();

                for (Map.Entry<String, Object> valuePair : values.valueSet()) {
                    Object value = valuePair.getValue();
                    String key = valuePair.getKey();

                    // A null value removes the key, so putting null acts as a delete for that key.
                    if (value == null) {
                        editor.remove(key);
                    } else if (value instanceof String) {
                        Logger.log("Multiprocess Sharedrpefernces insert : value : "  + uri.toString() + " , type string " ,getClass().getName(),Log.DEBUG);
                        editor.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        Logger.log("Multiprocess Sharedrpefernces insert : value : "  + uri.toString() + " , type boolean " ,getClass().getName(),Log.DEBUG);
                        editor.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        Logger.log("Multiprocess Sharedrpefernces insert : value : "  + uri.toString() + " , type long " ,getClass().getName(),Log.DEBUG);
                        editor.putLong(key, (Long) value);
                    } else if (value instanceof Integer) {
                        Logger.log("Multiprocess Sharedrpefernces insert : value : "  + uri.toString() + " , type integer " ,getClass().getName(),Log.DEBUG);
                        editor.putInt(key, (Integer) value);
                    } else if (value instanceof Float) {
                        Logger.log("Multiprocess Sharedrpefernces insert : value : "  + uri.toString() + " , type float " ,getClass().getName(),Log.DEBUG);
                        editor.putFloat(key, (Float) value);
                    } else {
                        // Any other value type aborts the whole insert before apply, so none of
                        // the batch is written.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                }
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously; no inserted URI is returned.
                editor.apply();
                return null;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Skips initUris when a client-side call in the same process has already built the shared
        // matcher and URIs.
        if (uriMatcher == null) {
            initUris(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.log("Multiprocess Sharedrpefernces query " + uri.toString() ,getClass().getName(),Log.DEBUG);
        switch (uriMatcher.match(uri)) {
            case 0x010000:
                // Segment 0 is the key and segment 1 the requested type; the cursor's only column
                // is named after the key.
                String key = uri.getPathSegments().get(0);
                String type = uri.getPathSegments().get(1);

                MatrixCursor cursor = new MatrixCursor(new String[]{key});
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

                // An absent key yields an empty cursor without checking the type, so an
                // unsupported type throws only when the key exists.
                if (sharedPreferences.contains(key)) {
                    Object value = null;
                    MatrixCursor.RowBuilder builder = cursor.newRow();

                    if ("string".equals(type)) {
                        value = sharedPreferences.getString(key, null);
                    } else if ("boolean".equals(type)) {
                        // Booleans come back as 1 or 0, since cursor cells carry no boolean type.
                        value = sharedPreferences.getBoolean(key, false) ? 1 : 0;
                    } else if ("long".equals(type)) {
                        value = sharedPreferences.getLong(key, 0);
                    } else if ("integer".equals(type)) {
                        value = sharedPreferences.getInt(key, 0);
                    } else if ("float".equals(type)) {
                        // The 0 defaults are never used for an absent key, because contains was
                        // checked first.
                        value = sharedPreferences.getFloat(key, 0);
                    } else {
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }

                    builder.add(value);
                }
                return cursor;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes must go through insert; any update call throws.
        throw new UnsupportedOperationException();
    }
}
