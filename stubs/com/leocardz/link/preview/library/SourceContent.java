/*
 * Stand-in for the link preview library's SourceContent (com.leocardz.link.preview.library), which no
 * registry here serves: what TextCrawler read from a page.
 */
package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;

public class SourceContent {

    String description = "";
    final List<String> images = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public List<String> getImages() {
        return images;
    }
}
