/*
 * Stand-in for the Telegram gallery picker's GalleryConfig (com.tangxiaolv.telegramgallery), which no
 * registry here serves: what to pick, built with the calls the app makes.
 */
package com.tangxiaolv.telegramgallery;

import java.io.Serializable;

/**
 * Build sets fields on one shared config, and build() returns that same object, so later Build
 * calls still change it.
 */
public class GalleryConfig implements Serializable {

    boolean singlePhoto;
    int limitPickPhoto = 1;
    boolean video;
    String hintOfPick;
    String[] filterMimeTypes = new String[0];

    public static class Build {

        private final GalleryConfig config = new GalleryConfig();

        public Build singlePhoto(boolean singlePhoto) {
            config.singlePhoto = singlePhoto;
            return this;
        }

        public Build limitPickPhoto(int limitPickPhoto) {
            config.limitPickPhoto = limitPickPhoto;
            return this;
        }

        public Build hintOfPick(String hintOfPick) {
            config.hintOfPick = hintOfPick;
            return this;
        }

        public Build isVideo(boolean video) {
            config.video = video;
            return this;
        }

        public Build filterMimeTypes(String[] filterMimeTypes) {
            config.filterMimeTypes = filterMimeTypes;
            return this;
        }

        public GalleryConfig build() {
            return config;
        }
    }
}
