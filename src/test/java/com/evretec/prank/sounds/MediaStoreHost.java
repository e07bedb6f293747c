/*
 * Serves as the "media" content provider in Robolectric tests. install registers a new instance
 * under that authority. insert appends each ContentValues to the rows list and returns the given
 * uri with the row's one-based position appended. row and getType read a stored row back through
 * that id, so only rows this provider inserted can be looked up.
 */
package com.evretec.prank.sounds;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/** The host's part: the device's MediaStore, keeping the rows it is given. */
final class MediaStoreHost extends ContentProvider {

    final List<ContentValues> rows = new ArrayList<ContentValues>();

    static MediaStoreHost install() {
        MediaStoreHost host = new MediaStoreHost();
        ShadowContentResolver.registerProviderInternal("media", host);
        return host;
    }

    ContentValues row(Uri uri) {
        // Ids are one-based, because insert appends the id after adding the row: id 1 is index 0,
        // and an id past the list makes get throw.
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // After add, rows.size() is the new row's id; the first insert returns the uri ending in
        // /1.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public String getType(Uri uri) {
        return row(uri).getAsString("mime_type");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }
}
