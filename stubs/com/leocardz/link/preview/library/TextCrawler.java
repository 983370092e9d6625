/*
 * Stand-in for the link preview library's TextCrawler (com.leocardz.link.preview.library), which no registry
 * here serves: it fetches the page over HTTP on a background thread, reads its meta description (or its
 * title) and its og:image and img addresses, and answers the callback on the main thread.
 */
package com.leocardz.link.preview.library;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextCrawler {

    private static final int MAX_BYTES = 1024 * 1024;
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void makePreview(final LinkPreviewCallback callback, final String url) {
        mainHandler.post(callback::onPre);
        new Thread(() -> {
            // Only the description and images are filled here, whereas the library also sets the
            // content's title and its URLs.
            SourceContent content = new SourceContent();
            boolean found;
            try {
                found = crawl(url, content);
            } catch (Exception e) {
                found = false;
            }
            final boolean isNull = !found;
            mainHandler.post(() -> callback.onPos(content, isNull));
        }, "TextCrawler").start();
    }

    private static boolean crawl(String address, SourceContent content) throws Exception {
        // The whole string is taken as one address, whereas the library's makePreview picks the
        // first link out of a longer text.
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        address = address.trim();
        if (!address.matches("(?i)^https?://.*")) {
            address = "http://" + address;
        }
        URL url = new URL(address);
        HttpURLConnection connection = null;
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TextCrawler");
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null || redirects == 5) {
                break;
            }
            connection.disconnect();
            url = new URL(url, location);
        }
        try {
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            String type = connection.getContentType();
            if (type != null && type.toLowerCase().startsWith("image/")) {
                content.images.add(url.toString());
                return true;
            }
            Charset charset = Charset.forName("UTF-8");
            Matcher charsetMatcher = CHARSET.matcher(type == null ? "" : type);
            if (charsetMatcher.find() && Charset.isSupported(charsetMatcher.group(1))) {
                charset = Charset.forName(charsetMatcher.group(1));
            }
            String html = read(connection.getInputStream(), charset);
            read(html, url, content);
        } finally {
            connection.disconnect();
        }
        return !content.description.isEmpty() || !content.images.isEmpty();
    }

    private static String read(InputStream in, Charset charset) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), charset);
    }

    private static void read(String html, URL base, SourceContent content) {
        String description = "";
        String ogDescription = "";
        for (Matcher meta = META.matcher(html); meta.find(); ) {
            Map<String, String> attributes = attributes(meta.group());
            String key = attributes.containsKey("property") ? attributes.get("property") : attributes.get("name");
            String value = attributes.get("content");
            if (key == null || value == null || value.trim().isEmpty()) {
                continue;
            }
            key = key.toLowerCase();
            if (key.equals("og:image") || key.equals("og:image:url") || key.equals("og:image:secure_url")) {
                addImage(content, base, value);
            } else if (key.equals("og:description") && ogDescription.isEmpty()) {
                ogDescription = text(value);
            } else if (key.equals("description") && description.isEmpty()) {
                description = text(value);
            }
        }
        for (Matcher img = IMG.matcher(html); img.find(); ) {
            String src = attributes(img.group()).get("src");
            if (src != null && !src.trim().isEmpty() && !src.trim().startsWith("data:")) {
                addImage(content, base, src);
            }
        }
        if (!ogDescription.isEmpty()) {
            content.description = ogDescription;
        } else if (!description.isEmpty()) {
            content.description = description;
        } else {
            // The page title serves only as a fallback description here and is not kept as a title
            // of its own.
            Matcher title = TITLE.matcher(html);
            if (title.find()) {
                content.description = text(title.group(1));
            }
        }
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<>();
        for (Matcher attribute = ATTRIBUTE.matcher(tag); attribute.find(); ) {
            String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3) : attribute.group(4);
            attributes.put(attribute.group(1).toLowerCase(), value);
        }
        return attributes;
    }

    private static void addImage(SourceContent content, URL base, String src) {
        try {
            String image = new URL(base, Html.fromHtml(src.trim()).toString()).toString();
            if (!content.images.contains(image)) {
                content.images.add(image);
            }
        } catch (Exception ignored) {
            // not an address
        }
    }

    private static String text(String html) {
        return Html.fromHtml(html).toString().replaceAll("\\s+", " ").trim();
    }
}
