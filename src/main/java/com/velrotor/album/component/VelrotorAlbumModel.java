/*
 * Carries one album entry's metadata. compareTo orders entries by date, newest first, so sorting a
 * list by natural order puts recent media at the top.
 */
package com.velrotor.album.component;

public class VelrotorAlbumModel implements Comparable<VelrotorAlbumModel> {
    private String path;
    private String title;
    /**
     * The album view treats 2 as video and every other value as an image.
     */
    private int type;
    private String mimeType;
    private String desc;
    private long size;
    private long date;
    /**
     * The album view reads this as milliseconds and divides it by 1000 for its label.
     */
    private int duration;
    private int width;
    private int height;
    private String bucketId;
    private String bucketName;

    @Override
    public int compareTo(VelrotorAlbumModel o) {
        // The arguments are reversed so that a larger date sorts first: dates 200 and 100 give
        // compare(100, 200) = -1, putting 200 ahead.
        return Long.compare(o.date, date);
    }

    public String getPath() {
        return path;
    }

    /**
     * Also called after an edit to point the entry at the saved file, which changes how the view
     * matches and caches it.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
