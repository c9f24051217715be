package com.dalsaro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for the phone's SMS store (content://sms): an inbox of the messages a test puts in it. */
public class SmsInbox extends ContentProvider {
    private static final List<Object[]> MESSAGES = new ArrayList<>();

    /** Puts a message from sender, received at millis, in the inbox. */
    public static void receive(String sender, String body, long millis) {
        MESSAGES.add(new Object[]{MESSAGES.size() + 1L, sender, body, millis, 1});
    }

    public static void clear() {
        MESSAGES.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers the inbox queries the app makes: a date after args[0], or between args[0] and args[1]. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> columns = Arrays.asList("_id", "address", "body", "date", "type");
        String[] shown = projection == null ? columns.toArray(new String[0]) : projection;
        MatrixCursor cursor = new MatrixCursor(shown);
        for (Object[] message : MESSAGES) {
            long date = (Long) message[3];
            if (args != null && args.length == 1 && date <= Long.parseLong(args[0])
                    || args != null && args.length == 2 && (date < Long.parseLong(args[0]) || date > Long.parseLong(args[1]))) {
                continue;
            }
            Object[] row = new Object[shown.length];
            for (int i = 0; i < shown.length; i++) {
                int column = columns.indexOf(shown[i]);
                row[i] = column < 0 ? null : message[column];
            }
            cursor.addRow(row);
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
