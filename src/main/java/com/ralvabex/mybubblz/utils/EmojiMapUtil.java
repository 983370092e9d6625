/*
 * The map from code to emoji is built once, when the class loads, and is only read after that.
 * Each put turns a list of code points into the emoji string. replaceCheatSheetEmojis walks the
 * regex matches and copies the text between them into a builder, putting the emoji in place of
 * each known code. After an unknown code, it searches again from that code's closing colon.
 * Several names are aliases that give the same emoji, for example laughing and satisfied, or +1
 * and thumbsup. The class has no instances.
 */
package com.ralvabex.mybubblz.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Turns the emoji cheat sheet codes people type, like :smile: or :+1:, into the emoji themselves
public class EmojiMapUtil {

    /**
     * This matches a colon, then one or more lowercase letters, digits, "_", "+" or "-", then a
     * colon. Group 1 is the code without its colons. ":Smile:", ": smile:" and "::" do not match.
     */
    private static final Pattern CHEAT_SHEET_CODE = Pattern.compile(":([a-z0-9_+\\-]+):");

    /**
     * Keys are codes without colons. Values hold one or two code points. A code point above 0xFFFF
     * takes two chars.
     */
    private static final Map<String, String> EMOJIS = new HashMap<>();

    static {
        // Each put adds one key. Putting an existing key again would replace its value.
        put("smile", 0x1F604);
        put("smiley", 0x1F603);
        put("grinning", 0x1F600);
        put("grin", 0x1F601);
        put("laughing", 0x1F606);
        put("satisfied", 0x1F606);
        put("joy", 0x1F602);
        put("rofl", 0x1F923);
        put("sweat_smile", 0x1F605);
        put("blush", 0x1F60A);
        put("innocent", 0x1F607);
        put("slightly_smiling_face", 0x1F642);
        put("upside_down_face", 0x1F643);
        put("wink", 0x1F609);
        put("relieved", 0x1F60C);
        put("heart_eyes", 0x1F60D);
        put("kissing_heart", 0x1F618);
        put("kissing", 0x1F617);
        put("kissing_smiling_eyes", 0x1F619);
        put("kissing_closed_eyes", 0x1F61A);
        put("yum", 0x1F60B);
        put("stuck_out_tongue", 0x1F61B);
        put("stuck_out_tongue_winking_eye", 0x1F61C);
        put("stuck_out_tongue_closed_eyes", 0x1F61D);
        put("sunglasses", 0x1F60E);
        put("smirk", 0x1F60F);
        put("unamused", 0x1F612);
        put("disappointed", 0x1F61E);
        put("pensive", 0x1F614);
        put("worried", 0x1F61F);
        put("confused", 0x1F615);
        put("slightly_frowning_face", 0x1F641);
        put("persevere", 0x1F623);
        put("confounded", 0x1F616);
        put("tired_face", 0x1F62B);
        put("weary", 0x1F629);
        put("cry", 0x1F622);
        put("sob", 0x1F62D);
        put("triumph", 0x1F624);
        put("angry", 0x1F620);
        put("rage", 0x1F621);
        put("flushed", 0x1F633);
        put("scream", 0x1F631);
        put("fearful", 0x1F628);
        put("cold_sweat", 0x1F630);
        put("disappointed_relieved", 0x1F625);
        put("sweat", 0x1F613);
        put("hugs", 0x1F917);
        put("thinking", 0x1F914);
        put("neutral_face", 0x1F610);
        put("expressionless", 0x1F611);
        put("no_mouth", 0x1F636);
        put("grimacing", 0x1F62C);
        put("roll_eyes", 0x1F644);
        put("hushed", 0x1F62F);
        put("frowning", 0x1F626);
        put("anguished", 0x1F627);
        put("open_mouth", 0x1F62E);
        put("astonished", 0x1F632);
        put("sleeping", 0x1F634);
        put("sleepy", 0x1F62A);
        put("dizzy_face", 0x1F635);
        put("mask", 0x1F637);
        put("nerd_face", 0x1F913);
        put("money_mouth_face", 0x1F911);
        put("smiling_imp", 0x1F608);
        put("imp", 0x1F47F);
        put("skull", 0x1F480);
        put("ghost", 0x1F47B);
        put("alien", 0x1F47D);
        put("robot", 0x1F916);
        put("poop", 0x1F4A9);
        put("hankey", 0x1F4A9);
        put("smiley_cat", 0x1F63A);
        put("heart_eyes_cat", 0x1F63B);
        put("see_no_evil", 0x1F648);
        put("hear_no_evil", 0x1F649);
        put("speak_no_evil", 0x1F64A);
        // The keys "+1" and "-1" can only match because "+" and "-" are in the pattern's character
        // class.
        put("+1", 0x1F44D);
        put("thumbsup", 0x1F44D);
        put("-1", 0x1F44E);
        put("thumbsdown", 0x1F44E);
        put("ok_hand", 0x1F44C);
        put("punch", 0x1F44A);
        put("facepunch", 0x1F44A);
        put("fist", 0x270A);
        // Entries given two code points map to both, in that order, and the pair is inserted into
        // the text as one unit.
        put("v", 0x270C, 0xFE0F);
        put("wave", 0x1F44B);
        put("raised_hand", 0x270B);
        put("hand", 0x270B);
        put("open_hands", 0x1F450);
        put("point_up", 0x261D, 0xFE0F);
        put("point_down", 0x1F447);
        put("point_left", 0x1F448);
        put("point_right", 0x1F449);
        put("raised_hands", 0x1F64C);
        put("pray", 0x1F64F);
        put("clap", 0x1F44F);
        put("muscle", 0x1F4AA);
        put("metal", 0x1F918);
        put("handshake", 0x1F91D);
        put("eyes", 0x1F440);
        put("kiss", 0x1F48B);
        put("heart", 0x2764, 0xFE0F);
        put("yellow_heart", 0x1F49B);
        put("green_heart", 0x1F49A);
        put("blue_heart", 0x1F499);
        put("purple_heart", 0x1F49C);
        put("black_heart", 0x1F5A4);
        put("broken_heart", 0x1F494);
        put("two_hearts", 0x1F495);
        put("sparkling_heart", 0x1F496);
        put("heartbeat", 0x1F493);
        put("heartpulse", 0x1F497);
        put("cupid", 0x1F498);
        // The key "100" works because digits are allowed in a code.
        put("100", 0x1F4AF);
        put("fire", 0x1F525);
        put("sparkles", 0x2728);
        put("star", 0x2B50);
        put("star2", 0x1F31F);
        put("boom", 0x1F4A5);
        put("collision", 0x1F4A5);
        put("zzz", 0x1F4A4);
        put("dash", 0x1F4A8);
        put("sweat_drops", 0x1F4A6);
        put("tada", 0x1F389);
        put("balloon", 0x1F388);
        put("gift", 0x1F381);
        put("birthday", 0x1F382);
        put("trophy", 0x1F3C6);
        put("medal_sports", 0x1F3C5);
        put("soccer", 0x26BD);
        put("basketball", 0x1F3C0);
        put("football", 0x1F3C8);
        put("musical_note", 0x1F3B5);
        put("notes", 0x1F3B6);
        put("camera", 0x1F4F7);
        put("movie_camera", 0x1F3A5);
        put("iphone", 0x1F4F1);
        put("computer", 0x1F4BB);
        put("bulb", 0x1F4A1);
        put("moneybag", 0x1F4B0);
        put("email", 0x1F4E7);
        put("bell", 0x1F514);
        put("lock", 0x1F512);
        put("key", 0x1F511);
        put("hourglass", 0x231B);
        put("watch", 0x231A);
        put("sunny", 0x2600, 0xFE0F);
        put("cloud", 0x2601, 0xFE0F);
        put("umbrella", 0x2614);
        put("snowflake", 0x2744, 0xFE0F);
        put("zap", 0x26A1);
        put("rainbow", 0x1F308);
        put("crescent_moon", 0x1F319);
        put("earth_africa", 0x1F30D);
        put("ocean", 0x1F30A);
        put("rose", 0x1F339);
        put("sunflower", 0x1F33B);
        put("tulip", 0x1F337);
        put("cherry_blossom", 0x1F338);
        put("four_leaf_clover", 0x1F340);
        put("evergreen_tree", 0x1F332);
        put("palm_tree", 0x1F334);
        put("cactus", 0x1F335);
        put("dog", 0x1F436);
        put("cat", 0x1F431);
        put("mouse", 0x1F42D);
        put("rabbit", 0x1F430);
        put("bear", 0x1F43B);
        put("panda_face", 0x1F43C);
        put("monkey_face", 0x1F435);
        put("pig", 0x1F437);
        put("frog", 0x1F438);
        put("chicken", 0x1F414);
        put("penguin", 0x1F427);
        put("bird", 0x1F426);
        put("fish", 0x1F41F);
        put("whale", 0x1F433);
        put("unicorn", 0x1F984);
        put("bee", 0x1F41D);
        put("butterfly", 0x1F98B);
        put("snake", 0x1F40D);
        put("apple", 0x1F34E);
        put("banana", 0x1F34C);
        put("strawberry", 0x1F353);
        put("watermelon", 0x1F349);
        put("cherries", 0x1F352);
        put("pizza", 0x1F355);
        put("hamburger", 0x1F354);
        put("fries", 0x1F35F);
        put("cake", 0x1F370);
        put("cookie", 0x1F36A);
        put("chocolate_bar", 0x1F36B);
        put("ice_cream", 0x1F368);
        put("coffee", 0x2615);
        put("tea", 0x1F375);
        put("beer", 0x1F37A);
        put("beers", 0x1F37B);
        put("wine_glass", 0x1F377);
        put("cocktail", 0x1F378);
        put("car", 0x1F697);
        put("taxi", 0x1F695);
        put("bus", 0x1F68C);
        put("bike", 0x1F6B2);
        put("airplane", 0x2708, 0xFE0F);
        put("rocket", 0x1F680);
        put("ship", 0x1F6A2);
        put("house", 0x1F3E0);
        put("checkered_flag", 0x1F3C1);
        put("white_check_mark", 0x2705);
        put("heavy_check_mark", 0x2714, 0xFE0F);
        put("x", 0x274C);
        put("question", 0x2753);
        put("exclamation", 0x2757);
        put("warning", 0x26A0, 0xFE0F);
        put("no_entry", 0x26D4);
        put("sos", 0x1F198);
        put("ok", 0x1F197);
        put("new", 0x1F195);
        put("cool", 0x1F192);
        put("free", 0x1F193);
        put("up", 0x1F199);
        put("copyright", 0xA9, 0xFE0F);
        put("registered", 0xAE, 0xFE0F);
        put("tm", 0x2122, 0xFE0F);
    }

    /**
     * The private constructor leaves only static use.
     */
    private EmojiMapUtil() {
    }

    /**
     * new String(int[], offset, count) encodes each code point in UTF-16. For example, a value
     * above 0xFFFF gives a two-char string. An invalid code point would throw while the class
     * loads.
     */
    private static void put(String code, int... codePoints) {
        EMOJIS.put(code, new String(codePoints, 0, codePoints.length));
    }

    /**
     * Replaces every known :code: in a text with its emoji; unknown codes stay as they are.
     *
     * @param text a message, note or comment (may be null).
     * @return the text with emoji, null for null.
     */
    public static String replaceCheatSheetEmojis(String text) {
        // With no colon, no code can match, so the same instance is returned with no scan.
        if (text == null || text.indexOf(':') < 0) {
            return text;
        }
        Matcher matcher = CHEAT_SHEET_CODE.matcher(text);
        // The output is usually shorter than the input: ":smile:" is 7 chars and becomes a 2-char
        // emoji.
        StringBuilder result = new StringBuilder(text.length());
        // last is the index of the first char of text not yet copied into result.
        int last = 0;
        while (matcher.find()) {
            // Group 1 is the bare code, so the lookup needs no stripping.
            String emoji = EMOJIS.get(matcher.group(1));
            if (emoji == null) {
                // The closing ':' may open the next code, as in "at 10:30 :smile:"
                if (matcher.end() - 1 > matcher.start()) {
                    // For example, in ":foo:smile:", the first match is ":foo:" at 0–4, which is
                    // unknown. The region restarts the search at index 4, so ":smile:" at 4–10 is
                    // found. Without this, the search would resume at 5 and miss it. A match is at
                    // least 3 chars, so end − 1 is past start and the loop keeps moving forward.
                    matcher.region(matcher.end() - 1, text.length());
                }
                // An unknown code is not copied here. It stays between last and the next match and
                // goes out with the next append.
                continue;
            }
            // This copies the untouched text since the last replacement, then the emoji. For "hi
            // :smile:!", it appends "hi " and the emoji and sets last to 10.
            result.append(text, last, matcher.start()).append(emoji);
            last = matcher.end();
        }
        // This copies the tail, "!" in that example. If no code was known, result is a copy of the
        // whole text.
        result.append(text, last, text.length());
        return result.toString();
    }
}
