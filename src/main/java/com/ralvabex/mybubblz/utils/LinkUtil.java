package com.ralvabex.mybubblz.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Finds web links (http://, https:// or www.) in a message, note or comment
public class LinkUtil {

    private static final Pattern LINK = Pattern.compile(
            "(?<![A-Za-z0-9@.])(?:https?://|www\\.)[^\\s<>\"]+",
            Pattern.CASE_INSENSITIVE);

    // Punctuation that ends the sentence around a link rather than the link itself
    private static final String TRAILING = ".,;:!?'\")]}";

    private LinkUtil() {
    }

    /**
     * @param text a message, note or comment.
     * @return whether it holds a web link.
     */
    public static boolean isLink(String text) {
        return getLink(text) != null;
    }

    /**
     * @param text a message, note or comment.
     * @return the first web link in it as written there, or null when there is none.
     */
    public static String getLink(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            String link = matcher.group();
            int end = link.length();
            while (end > 0 && TRAILING.indexOf(link.charAt(end - 1)) >= 0
                    && !closesBracketInLink(link, end)) {
                end--;
            }
            link = link.substring(0, end);
            // "http://" or "www." alone is no link
            String rest = link.replaceFirst("(?i)^(?:https?://)?(?:www\\.)?", "");
            if (!rest.isEmpty()) {
                return link;
            }
        }
        return null;
    }

    // A ")" that closes a "(" inside the link, as in a Wikipedia link, belongs to the link
    private static boolean closesBracketInLink(String link, int end) {
        if (link.charAt(end - 1) != ')') {
            return false;
        }
        int depth = 0;
        for (int i = 0; i < end; i++) {
            if (link.charAt(i) == '(') {
                depth++;
            } else if (link.charAt(i) == ')') {
                depth--;
            }
        }
        return depth >= 0;
    }
}
