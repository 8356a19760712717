// Stand-in for the phone's media library: indexes the images and videos under one folder (each
// subfolder is an album) into MediaStore's columns and answers queries with their selection and
// sort order. Register it under the "media" authority.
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
    private static final String COLUMNS = "(_data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
            + " description TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, width INTEGER,"
            + " height INTEGER, duration INTEGER, latitude REAL, longitude REAL, bucket_id TEXT, bucket_display_name TEXT)";
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images " + COLUMNS);
        mDb.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    /** Adds every image and video below the folder. */
    public void scan(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            boolean image = ext.matches("jpe?g|png|gif|webp|bmp");
            if (file.isDirectory()) {
                scan(file);
            } else if (image || ext.matches("mp4|3gp|webm|mkv|mov")) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getPath());
                values.put("_display_name", name);
                values.put("title", name.substring(0, name.length() - ext.length() - 1));
                values.put("mime_type", (image ? "image/" : "video/") + ext.replace("jpg", "jpeg"));
                values.put("_size", file.length());
                values.put("date_added", file.lastModified() / 1000);
                values.put("date_modified", file.lastModified() / 1000);
                values.put("bucket_id", String.valueOf(dir.getPath().toLowerCase().hashCode()));
                values.put("bucket_display_name", dir.getName());
                if (image) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    values.put("width", options.outWidth);
                    values.put("height", options.outHeight);
                } else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(file.getPath());
                        values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        values.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        values.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    } catch (RuntimeException e) {
                        // not a video that the device can read: no duration
                    }
                }
                mDb.insert(image ? "images" : "video", null, values);
            }
        }
    }

    /** content://media/external/images/media or content://media/external/video/media */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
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
