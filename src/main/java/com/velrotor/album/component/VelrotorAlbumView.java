/*
 * Shows album media in a grid of square cells, custom buttons first, and keeps an ordered
 * selection for the page script. setAlbumType starts a load through VelrotorAlbumManager; the
 * result fills mAllItems, and showItems filters it by album name into mShown, which the adapter
 * shows after mButtons. Taps toggle items in mChecked, with a limit per media type, and each
 * change is reported through the event callback. The checked paths can be read directly or as
 * symbolic links in the cache directory. setupRecyclerView must be called to attach the adapter
 * and click handling.
 */
package com.velrotor.album.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velrotor.album.util.CallbackUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The album grid, custom buttons first. Checked items keep their order and are matched by path.
 */
public class VelrotorAlbumView extends GridView implements AdapterView.OnItemClickListener {
    /** Null while a load is pending. */
    private List<VelrotorAlbumModel> mAllItems;
    /**
     * The entries of mAllItems whose bucket name matches mAlbumName, in load order.
     */
    private final List<VelrotorAlbumModel> mShown = new ArrayList<>();
    /**
     * The selection in tap order. An item's index plus one is its badge number, and removing one
     * renumbers the items after it.
     */
    private final List<VelrotorAlbumModel> mChecked = new ArrayList<>();
    /** The real paths behind the links made last. */
    private final JSONArray mLinkedPaths = new JSONArray();
    /**
     * Holds up to 120 thumbnails keyed by path, because LruCache counts each entry as one unless
     * sizeOf is overridden.
     */
    private final LruCache<String, Bitmap> mThumbs = new LruCache<>(120);
    /** Whether each path's EXIF has a location, read once. */
    private final Map<String, Boolean> mLocated = new HashMap<>();
    private JSONArray mButtons = new JSONArray();
    private String mAlbumName;
    private UniJSCallback mEventCallback;
    private UniJSCallback mNameCallback;
    private int mRound;
    private int mSelectNumColor = Color.parseColor("#1AAD19");
    private boolean mSelectNum;
    private boolean mShowLocation;
    private Drawable mLocationImage;
    /**
     * Integer.MAX_VALUE means no limit until the page sets one.
     */
    private int mMaxImageCount = Integer.MAX_VALUE;
    private int mMaxVideoCount = Integer.MAX_VALUE;

    private final ViewOutlineProvider mRoundOutline = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            // mRound is read when the outline is built, so setRound reaches the cells created
            // after the next notifyDataSetChanged.
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mRound);
        }
    };

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Buttons come first. With 2 buttons and 10 shown items the count is 12, and position
            // 2 maps to mShown[0].
            return mButtons.size() + mShown.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < mButtons.size()) {
                return mButtons.getJSONObject(position);
            }
            return mShown.get(position - mButtons.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is built on every call and convertView is ignored, so nothing carries
            // over from a recycled cell.
            FrameLayout cell = new FrameLayout(getContext());
            int size = getColumnWidth();
            // The cell is as tall as a column is wide, which makes every cell square.
            cell.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, size));
            if (position < mButtons.size()) {
                JSONObject button = mButtons.getJSONObject(position);
                cell.setBackgroundColor(Color.LTGRAY);
                ImageView image = new ImageView(getContext());
                // image is a file path. A missing or undecodable file leaves the image empty, and
                // only the title shows.
                image.setImageBitmap(BitmapFactory.decodeFile(button.getString("image")));
                cell.addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                cell.addView(label(button.getString("title"), Color.BLACK), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                return cell;
            }
            VelrotorAlbumModel model = (VelrotorAlbumModel) getItem(position);
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundColor(Color.DKGRAY);
            // Each path is decoded at most once while it stays in mThumbs.
            thumb.setImageBitmap(thumbnail(model, size));
            thumb.setOutlineProvider(mRoundOutline);
            thumb.setClipToOutline(true);
            cell.addView(thumb, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Videos get a duration label. Location is checked only for non-videos, and EXIF is
            // read only when showLocation is on.
            if (model.getType() == 2) {
                // Converts milliseconds to mm:ss: 75500 ms gives 75 s, shown as 01:15. Minutes are
                // not wrapped, so 6000 s shows as 100:00.
                int seconds = model.getDuration() / 1000;
                cell.addView(label(String.format("%02d:%02d", seconds / 60, seconds % 60), Color.WHITE),
                        new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
            } else if (mShowLocation && hasLocation(model.getPath())) {
                ImageView marker = new ImageView(getContext());
                marker.setImageDrawable(mLocationImage);
                // The marker is a fifth of the cell and the badge a quarter, e.g. 50 px and 62 px
                // for a 250 px cell.
                cell.addView(marker, new FrameLayout.LayoutParams(size / 5, size / 5, Gravity.BOTTOM | Gravity.LEFT));
            }
            int order = checkedIndex(model.getPath());
            if (order >= 0) {
                // With numbering on, the badge shows the 1-based selection order; otherwise it
                // shows a check mark.
                TextView badge = label(mSelectNum ? String.valueOf(order + 1) : "✓", Color.WHITE);
                badge.setBackground(oval(mSelectNumColor));
                cell.addView(badge, new FrameLayout.LayoutParams(size / 4, size / 4, Gravity.TOP | Gravity.RIGHT));
            }
            return cell;
        }
    };

    public VelrotorAlbumView(Context context) {
        super(context);
        setNumColumns(4);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        // Four stretched columns with 4 px spacing until the page changes them.
        setGutter(4);
    }

    public void setupRecyclerView() {
        // Nothing is shown and taps do nothing until this runs.
        setAdapter(mAdapter);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < mButtons.size()) {
            // A button tap only reports that button's JSON as a customButton event and never
            // changes the selection.
            CallbackUtil.onKeepAliveCallback("customButton", mButtons.get(position), mEventCallback);
            return;
        }
        VelrotorAlbumModel model = (VelrotorAlbumModel) mAdapter.getItem(position);
        // Matching is by path, not by object, so an item reloaded as a new model is still
        // recognised as checked.
        int order = checkedIndex(model.getPath());
        if (order >= 0) {
            mChecked.remove(order);
        } else {
            // Only checked items of the same type count toward its limit. With a limit of 3 and 3
            // images checked, a fourth image reports maxCount with 3 and is not added, while a
            // video can still be checked.
            int count = 0;
            for (VelrotorAlbumModel checked : mChecked) {
                if (checked.getType() == model.getType()) {
                    count++;
                }
            }
            boolean video = model.getType() == 2;
            // Type 2 uses the video limit; every other type uses the image limit.
            int max = video ? mMaxVideoCount : mMaxImageCount;
            if (count >= max) {
                CallbackUtil.onKeepAliveCallback(video ? "maxVideoCount" : "maxCount", max, mEventCallback);
                return;
            }
            mChecked.add(model);
        }
        mAdapter.notifyDataSetChanged();
        // The whole ordered path list is sent after every add or remove.
        CallbackUtil.onKeepAliveCallback("checkedChange", checkedPaths(), mEventCallback);
    }

    /** type 1 images, 2 videos, other values both. */
    public void setAlbumType(int type) {
        // Clearing mAllItems marks the load as pending, so loadAlbum and getAlbumTypeNames wait
        // for the result instead of using old data.
        mAllItems = null;
        VelrotorAlbumManager.getInstance().loadAlbums(getContext(), type, null, new VelrotorAlbumManager.OnResultListener() {
            @Override
            public void onResult(List<VelrotorAlbumModel> data) {
                // The result replaces the list. Any album name set meanwhile is applied by
                // showItems, and a waiting names request is answered.
                mAllItems = data;
                showItems();
                answerNames();
            }
        });
    }

    /** Shows only the album of this bucket name; null or empty shows all. */
    public void loadAlbum(String albumName) {
        // Stored even while a load is pending, so the result is filtered by it.
        mAlbumName = albumName;
        if (mAllItems != null) {
            showItems();
        }
    }

    private void showItems() {
        mShown.clear();
        for (VelrotorAlbumModel model : mAllItems) {
            // Checked items filtered out of view stay checked.
            if (TextUtils.isEmpty(mAlbumName) || mAlbumName.equals(model.getBucketName())) {
                mShown.add(model);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /** Answered once the current load is done. */
    public void getAlbumTypeNames(UniJSCallback jsCallback) {
        // A second request made before the load finishes replaces the first, which is then never
        // answered.
        mNameCallback = jsCallback;
        if (mAllItems != null) {
            answerNames();
        }
    }

    private void answerNames() {
        if (mNameCallback == null) {
            return;
        }
        JSONArray names = new JSONArray();
        for (VelrotorAlbumModel model : mAllItems) {
            // Collects distinct bucket names in first-seen order; a null bucket name is kept as a
            // single entry.
            if (!names.contains(model.getBucketName())) {
                names.add(model.getBucketName());
            }
        }
        mNameCallback.invoke(names);
        // Cleared so each request is answered once and not again on the next load.
        mNameCallback = null;
    }

    public void setGutter(int gutter) {
        setHorizontalSpacing(gutter);
        setVerticalSpacing(gutter);
    }

    public void setRound(int round) {
        mRound = round;
        mAdapter.notifyDataSetChanged();
    }

    public void setSelectNumColor(String color) {
        mSelectNumColor = Color.parseColor(color);
        mAdapter.notifyDataSetChanged();
    }

    public void setAlbumSelectNum(boolean selectNum) {
        mSelectNum = selectNum;
        mAdapter.notifyDataSetChanged();
    }

    public void setEventCallback(UniJSCallback jsCallback) {
        mEventCallback = jsCallback;
    }

    /** [{title, image?}], shown as the first cells. */
    public void setCustomButtons(JSONArray arr) {
        mButtons = arr;
        mAdapter.notifyDataSetChanged();
    }

    public void showLocation(boolean show) {
        mShowLocation = show;
        mAdapter.notifyDataSetChanged();
    }

    public void setlocationImage(String image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image);
        // An unreadable file falls back to a red oval with a white ring.
        mLocationImage = bitmap == null ? oval(Color.RED) : new BitmapDrawable(getResources(), bitmap);
        mAdapter.notifyDataSetChanged();
    }

    public void setColumnCount(int count) {
        setNumColumns(count);
    }

    public void setMaxImageCount(int count) {
        // Only new checks are limited. Items already checked beyond a lowered limit stay checked.
        mMaxImageCount = count;
    }

    public void setMaxVideoCount(int count) {
        mMaxVideoCount = count;
    }

    public void getCheckedImagePaths(UniJSCallback jsCallback) {
        jsCallback.invoke(checkedPaths());
    }

    public void getCheckedImagePathsSymbolicLink(UniJSCallback jsCallback) {
        // Links live in the cache directory's album_link folder and are overwritten by each call,
        // never removed.
        File dir = new File(getContext().getCacheDir(), "album_link");
        dir.mkdirs();
        JSONArray links = new JSONArray();
        mLinkedPaths.clear();
        for (int i = 0; i < mChecked.size(); i++) {
            String path = mChecked.get(i).getPath();
            // The index prefix keeps files with the same name apart: a.jpg from two folders
            // becomes 0_a.jpg and 1_a.jpg.
            File link = new File(dir, i + "_" + new File(path).getName());
            try {
                // createSymbolicLink fails if the link already exists, so a link left by an
                // earlier call is removed first.
                Files.deleteIfExists(link.toPath());
                Files.createSymbolicLink(link.toPath(), Paths.get(path));
                // Both arrays grow only when the link is made, so links and mLinkedPaths stay
                // index-aligned, and a failed item is left out of both.
                links.add(link.getPath());
                mLinkedPaths.add(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        jsCallback.invoke(links);
    }

    public void getSymbolicLinkRealLind(UniJSCallback jsCallback) {
        // Answers the real paths from the most recent link call, in the same order as the links it
        // returned.
        jsCallback.invoke(mLinkedPaths);
    }

    public void clearCheckedImages() {
        mChecked.clear();
        mAdapter.notifyDataSetChanged();
    }

    public void clearCheckedIndex(int index) {
        // index is a position in the selection; an index out of range throws
        // IndexOutOfBoundsException.
        mChecked.remove(index);
        mAdapter.notifyDataSetChanged();
    }

    /** Swaps an edited file in: {oldPath, savePath}. */
    public void changeListEditImage(JSONObject obj) {
        String oldPath = obj.getString("oldPath");
        // Both checked and loaded items are searched, since a checked model may be missing from
        // mAllItems after a reload. A model in both lists changes only once, because its path
        // already differs on the second pass.
        List<VelrotorAlbumModel> models = new ArrayList<>(mChecked);
        if (mAllItems != null) {
            models.addAll(mAllItems);
        }
        for (VelrotorAlbumModel model : models) {
            if (model.getPath().equals(oldPath)) {
                // Changing the path in place keeps the item checked and in position. The new path
                // misses mThumbs, so the edited image is decoded fresh.
                model.setPath(obj.getString("savePath"));
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private JSONArray checkedPaths() {
        JSONArray paths = new JSONArray();
        for (VelrotorAlbumModel model : mChecked) {
            paths.add(model.getPath());
        }
        return paths;
    }

    private int checkedIndex(String path) {
        for (int i = 0; i < mChecked.size(); i++) {
            if (mChecked.get(i).getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    private Bitmap thumbnail(VelrotorAlbumModel model, int size) {
        String path = model.getPath();
        Bitmap bitmap = mThumbs.get(path);
        if (bitmap == null) {
            if (model.getType() == 2) {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the dimensions, so the sample size can be chosen
                // before any pixels are loaded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Example: a 4000x3000 photo in a 250 px cell gives 3000 / 250 = 12, which the
                // decoder rounds down to the power of two 8, giving 500x375. Math.max(1, size)
                // covers a column width of 0 before layout.
                options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / Math.max(1, size));
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            // A failed decode is not cached, so it is retried the next time the cell is built.
            if (bitmap != null) {
                mThumbs.put(path, bitmap);
            }
        }
        return bitmap;
    }

    private boolean hasLocation(String path) {
        Boolean located = mLocated.get(path);
        if (located == null) {
            try {
                // getLatLong returns whether the EXIF holds a location. An unreadable file counts
                // as having none and is remembered that way.
                located = new ExifInterface(path).getLatLong(new float[2]);
            } catch (IOException e) {
                located = false;
            }
            mLocated.put(path, located);
        }
        return located;
    }

    private TextView label(String text, int color) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(3, Color.WHITE);
        return drawable;
    }
}
