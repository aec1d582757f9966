/*
 * Answers queries by listing the passes directory and turning each file named like
 * "<type>-<id>.pass" into a cursor row, so no table is kept. A static UriMatcher maps the two path
 * forms to codes 1 and 2. query switches on that code: code 2 takes the last path segment as a
 * substring filter and then falls into the same listing as code 1. Every write method throws
 * UnsupportedOperationException.
 */
package com.selbetia.passconnect.providers;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.toolkit.utils.iM3Logger;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read-only access to the wallet's stored passes, declared in the manifest under the authority
 * com.selbetia.passconnect: "passes" lists them, "passes/<id>" one of them.
 */
@SuppressLint("Registered")
public class PassContentProvider extends ContentProvider {
    /**
     * Code 1 is the whole list and code 2 is a single ID; any other URI matches NO_MATCH.
     */
    private final static UriMatcher uriMatcher;
    private final static Pattern filePattern;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.selbetia.passconnect", "passes", 1);
        uriMatcher.addURI("com.selbetia.passconnect", "passes/*", 2);
        // The lazy first group stops at the first hyphen, so "typeA-12-3.pass" gives type "typeA"
        // and id "12-3".
        filePattern = Pattern.compile("^(.*?)-(.*?)\\.pass$");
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = null;
        // An unmatched URI skips all the work below, and query then returns null rather than an
        // empty cursor.
        int type = uriMatcher.match(uri);
        if (type != UriMatcher.NO_MATCH) {
            if (projection == null) {
                projection = new String[] {"id", "pass_type_identifier"};
            }
            // Any non-empty selection or any non-null args array is rejected, even when it is used
            // with the default projection.
            if (!TextUtils.isEmpty(selection) || selectionArgs != null) {
                throw new IllegalArgumentException("Filtering selection is not supported");
            }
            cursor = new MatrixCursor(projection);
            // String.contains("") is true for every name, so code 1 keeps all files.
            String filter = "";
            switch (type) {
                case 2:
                    // This is a substring match on the full file name, so a filter of "12" also
                    // keeps "typeA-123.pass".
                    filter = uri.getLastPathSegment();
                    iM3Logger.debug("Filtering on " + filter);
                	//$FALL-THROUGH$
                case 1:
                    // listFiles returns null if the directory is missing or unreadable, which
                    // leaves the cursor empty.
                    File files[] = Pass.getPassesDirectory(getContext()).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.getName().contains(filter)) {
		                        Matcher matcher = filePattern.matcher(file.getName());
		                        // matches() needs the whole name to fit the pattern, so names
		                        // without a hyphen or a ".pass" suffix are skipped.
		                        if (!matcher.matches()) {
		                            iM3Logger.warn("Skipping directory " + file.getName());
		                            continue;
		                        }
                            	MatrixCursor.RowBuilder row = cursor.newRow();
		                        // Values are added in projection order, and only for the two known
		                        // column names.
		                        for (String field : projection) {
		                            if ("id".equals(field)) {
		                                row.add(matcher.group(2));
		                            } else if ("pass_type_identifier".equals(field)) {
		                                row.add(matcher.group(1));
		                            }
		                        }
                            }
                        }
                    }
                    break;
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    public static class Passes {
        public final static Uri passesUri;

        static {
            // Base URI for the full list; it parses to the single segment "passes".
            passesUri = Uri.parse("content://com.selbetia.passconnect/passes/");
        }

        private Passes() {}
    }
}
