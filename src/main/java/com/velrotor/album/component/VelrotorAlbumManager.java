/*
 * Loads device images and videos from MediaStore on a background thread and returns them as
 * VelrotorAlbumModel lists. loadAlbums picks which queries to run, starts a thread for them, and
 * posts the list in a message with what = 1 to a Handler. That Handler's handleMessage then calls
 * the listener on the thread that called loadAlbums. Both query methods build one model per cursor
 * row and skip rows with no size. convertRationalLatLonToFloat turns EXIF degree/minute/second
 * rationals into signed decimal degrees.
 */
package com.velrotor.album.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VelrotorAlbumManager {
    private static VelrotorAlbumManager instance;

    /**
     * Lazily creates the single shared instance, locking the class only while the field is still
     * null.
     */
    public static VelrotorAlbumManager getInstance() {
        if (instance == null) {
            synchronized (VelrotorAlbumManager.class) {
                if (instance == null) {
                    instance = new VelrotorAlbumManager();
                }
            }
        }
        return instance;
    }

    private VelrotorAlbumManager() {
    }

    public interface OnResultListener {
        void onResult(List<VelrotorAlbumModel> data);
    }

    /**
     * albumName is passed as the raw selection (WHERE clause) of each query, and null selects
     * every row. type 1 loads images, type 2 loads videos, and any other value loads both.
     */
    public void loadAlbums(final Context context, final int type, final String albumName, final OnResultListener listener) {

        // The no-argument Handler binds to the calling thread's Looper. So loadAlbums must be
        // called on a thread that has one, such as the main thread, or the constructor throws; the
        // listener runs there too.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only what == 1 carries a result. With a null listener the loaded list is
                // dropped.
                if (listener != null && msg.what == 1) {
                    List<VelrotorAlbumModel> data = (List<VelrotorAlbumModel>) msg.obj;
                    listener.onResult(data);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<VelrotorAlbumModel> data = new ArrayList<>();
                if (type == 1) {
                    data.addAll(getImagesInThread(context, albumName));
                } else if (type == 2) {
                    data.addAll(getVideosInThread(context, albumName));
                } else {
                    data.addAll(getImagesInThread(context, albumName));
                    data.addAll(getVideosInThread(context, albumName));
                    // Only the merged list needs sorting. Each query is already ordered by
                    // DATE_ADDED descending, and the combined order follows VelrotorAlbumModel's
                    // compareTo.
                    Collections.sort(data);
                }

                // Message.obtain reuses a pooled message, and the list travels in obj to the
                // Handler above.
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = data;
                handler.sendMessage(msg);
            }
        }).start();
    }


    /**
     * Queries the external image table with no selection arguments, newest DATE_ADDED first. A
     * null cursor gives an empty list.
     */
    protected List<VelrotorAlbumModel> getImagesInThread(Context context, String albumName){
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection=new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DESCRIPTION,

                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,

                MediaStore.Images.Media.LATITUDE,
                MediaStore.Images.Media.LONGITUDE,

                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DISPLAY_NAME,

                MediaStore.Images.Media.DATE_MODIFIED
        };
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor= contentResolver.query(contentUri, projection, albumName,
                null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        List<VelrotorAlbumModel> data = new ArrayList<>();
        if(null == cursor){
            return data;
        }
        while (cursor.moveToNext()) {
            try {
                // Size is read first, so rows reporting 0 or a negative size are skipped before
                // any model is built.
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.SIZE));
                if (size <= 0) {
                    continue;
                }

                VelrotorAlbumModel model = new VelrotorAlbumModel();

                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATA));
                model.setPath(filePath);

                String title = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.TITLE));
                model.setTitle(title);

                // Type 1 marks an image, the same code loadAlbums uses to choose image-only
                // loading.
                model.setType(1);

                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.MIME_TYPE));
                model.setMimeType(mimeType);

                String desc = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DESCRIPTION));
                model.setDesc(desc);

                model.setSize(size);

                long date = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.DATE_ADDED));
                model.setDate(date);

                int width = cursor.getInt(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.WIDTH));
                model.setWidth(width);

                int height = cursor.getInt(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.HEIGHT));
                model.setHeight(height);

                String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.BUCKET_ID));
                model.setBucketId(bucketId);

                String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                model.setBucketName(bucketName);

                data.add(model);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Closed once the loop ends, after every row has been read.
        cursor.close();
        return data;
    }


    /**
     * Mirrors getImagesInThread for the video table. It also reads DURATION, marks rows with type
     * 2, and does not set a bucket id.
     */
    protected List<VelrotorAlbumModel> getVideosInThread(Context context, String albumName) {

        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection=new String[]{
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DESCRIPTION,

                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,

                MediaStore.Video.Media.LATITUDE,
                MediaStore.Video.Media.LONGITUDE,

                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        };
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor= contentResolver.query(contentUri, projection, albumName,
                null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        List<VelrotorAlbumModel> data = new ArrayList<>();
        if(null == cursor){
            return data;
        }
        while (cursor.moveToNext()) {
            try {
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.SIZE));
                if (size <= 0) {
                    continue;
                }

                VelrotorAlbumModel model = new VelrotorAlbumModel();

                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.DATA));
                model.setPath(filePath);

                String title = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.TITLE));
                model.setTitle(title);

                model.setType(2);

                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.MIME_TYPE));
                model.setMimeType(mimeType);

                String desc = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.DESCRIPTION));
                model.setDesc(desc);

                model.setSize(size);

                long date = cursor.getLong(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.DATE_ADDED));
                model.setDate(date);

                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.DURATION));
                model.setDuration(duration);

                int width = cursor.getInt(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.WIDTH));
                model.setWidth(width);

                int height = cursor.getInt(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.HEIGHT));
                model.setHeight(height);

                String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                model.setBucketName(bucketName);

                data.add(model);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        cursor.close();
        return data;
    }

    /**
     * Expects three comma-separated "numerator/denominator" values for degrees, minutes and
     * seconds. Example: "40/1,26/1,4632/100" with ref "N" gives 40 + 26/60 + 46.32/3600 ≈ 40.4462.
     * Fewer parts or a missing "/" throws ArrayIndexOutOfBoundsException, non-numbers throw
     * NumberFormatException, and a zero denominator yields Infinity or NaN.
     */
    public static float convertRationalLatLonToFloat( String rationalString, String ref ) {

        String [] parts = rationalString.split(",");

        String [] pair;
        pair = parts[0].split("/");
        double degrees = Double.parseDouble(pair[0].trim())
                / Double.parseDouble(pair[1].trim());

        pair = parts[1].split("/");
        double minutes = Double.parseDouble(pair[0].trim())
                / Double.parseDouble(pair[1].trim());

        pair = parts[2].split("/");
        double seconds = Double.parseDouble(pair[0].trim())
                / Double.parseDouble(pair[1].trim());

        double result = degrees + (minutes / 60.0) + (seconds / 3600.0);
        // Matching is exact and case-sensitive: only "S" or "W" makes the result negative, and a
        // null ref throws NullPointerException.
        if (ref.equals("S") || ref.equals("W")) {
            return (float) -result;
        }
        return (float) result;
    }
}
