package com.galtenex.lmsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a device's provider (call log, contacts) in tests: a query answers the rows that the test
 * put under the first path segment of its URI. The first row holds the column names.
 */
public class DeviceProvider extends ContentProvider {
    private final Map<String, Object[][]> tables = new HashMap<>();

    public DeviceProvider put(String table, Object[]... rows) {
        tables.put(table, rows);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Object[][] rows = tables.get(uri.getPathSegments().get(0));
        if (rows == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(rows[0], rows[0].length, String[].class));
        for (int i = 1; i < rows.length; i++) {
            cursor.addRow(rows[i]);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
