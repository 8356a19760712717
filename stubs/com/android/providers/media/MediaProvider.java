// Stand-in for the phone's media library: indexes the images and videos below one folder (each
// folder an album) into MediaStore's columns and answers queries with their selection and order.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

public class MediaProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video"}) {
            mDb.execSQL("CREATE TABLE " + table + " (_data, _display_name, title, mime_type, description, _size,"
                    + " date_added, date_modified, width, height, duration, latitude, longitude, bucket_id, bucket_display_name)");
        }
        return true;
    }

    public void scan(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            boolean image = ext.matches("jpe?g|png|gif|webp|bmp");
            if (files[i].isDirectory()) {
                scan(files[i]);
            } else if (image || ext.matches("mp4|3gp|webm|mkv|mov")) {
                ContentValues values = new ContentValues();
                values.put("_data", files[i].getPath());
                values.put("_display_name", name);
                values.put("title", name.substring(0, name.length() - ext.length() - 1));
                values.put("mime_type", (image ? "image/" : "video/") + ext.replace("jpg", "jpeg"));
                values.put("_size", files[i].length());
                values.put("date_added", files[i].lastModified() / 1000);
                values.put("bucket_id", dir.getPath().toLowerCase().hashCode());
                values.put("bucket_display_name", dir.getName());
                if (image) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(files[i].getPath(), options);
                    values.put("width", options.outWidth);
                    values.put("height", options.outHeight);
                } else {
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(files[i].getPath());
                        values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } catch (RuntimeException e) {
                        // unreadable: no duration
                    }
                }
                mDb.insert(image ? "images" : "video", null, values);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The table is simply the URI's second path segment, unlike Android's MediaProvider, which
        // matches each URI against its known forms.
        return mDb.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas Android's MediaProvider returns a MIME type for the media URIs
        // it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update change nothing here, while Android's MediaProvider applies
        // them to its index.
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
