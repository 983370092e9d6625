/*
 * Gathers the target album and gallery ids and the picture and video lists for a media upload,
 * filled through setters and written out by Gson under the keys in the annotations.
 */
package com.ralvabex.mybubblz.models.dashboard.gallery;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadMediumRequest {
    @SerializedName("album_id")
    @Expose
    private int albumId;
    @SerializedName("gallery_id")
    @Expose
    private int galleryId;
    /**
     * Written under "pictures", not "picture_files" as in the comment request.
     */
    @SerializedName("pictures")
    @Expose
    private List<String> pictureFiles = null;
    @SerializedName("videos")
    @Expose
    private List<String> videos = null;

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public void setPictureFiles(List<String> pictureFiles) {
        this.pictureFiles = pictureFiles;
    }

    /**
     * Sets the list written under "videos"; the setter name is singular but it replaces the whole
     * list.
     */
    public void setVideo(List<String> videos) {
        this.videos = videos;
    }

    public void setGalleryId(int galleryId) {
        this.galleryId = galleryId;
    }

}
