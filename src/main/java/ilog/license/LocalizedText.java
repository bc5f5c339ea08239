/*
 * Looks up localized messages in the messages2 bundle for the current default locale, falling back
 * to the key or a given default. It also estimates how many columns a string occupies on display.
 * formatMessage localizes the pattern before formatting it, and every lookup goes through one
 * cached bundle that getBundle reloads when Locale.getDefault() returns a different object.
 * displayWidth sums charWidth over code points, where control characters and code points inside
 * the sorted zeroWidthRanges pairs count 0, the listed wide ranges count 2 and everything else
 * counts 1.
 */
package ilog.license;

import ilog.views.util.IlvResourceUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized Text. Supports localized messages looked up by key:
 * <ul>
 * <li>
 * Locale indifferent string constant
 * <li>
 * Formatted message with localized and formatted parameters
 * </ul>
 * and computes the display width of strings.
 */

final class LocalizedText {
    /**
     * Locale the cached bundle was loaded for. getBundle compares it by reference.
     */
    private transient static Locale currentLocale = null;
    private static ResourceBundle bundle = null;

    // UTILITIES //////////////////////////////////////////////////////////

    /**
     * Formatted and localized message.
     */
    static String formatMessage(String s, Object[] params) {
        // The localized text, not the key, becomes the MessageFormat pattern, so placeholders such
        // as {0} and quoting rules apply to the bundle entry.
        return MessageFormat.format(localize(s), params);
    }

    /**
     * Localized message.
     */
    static String localize(String s) {
        // The key is also the default, so a key with no bundle entry is returned unchanged.
        return lookupOrDefault(s, s);
    }

    /**
     * Localized message or default.
     */
    static String lookupOrDefault(String s, String dflt) {
        try {
            String ls = getBundle().getString(s);
            if (ls == null)
                return dflt;
            else
                return ls;
        }
        catch (MissingResourceException e) {
            // A missing key yields the default instead of propagating the exception.
            return dflt;
        }
    }

    /**
     * Retrieve the resource bundle.
     */
    private static ResourceBundle getBundle() {
        // this is essentially a no-op if the locale isn't modified
        final Locale currentDefaultLocale = Locale.getDefault();
        // The reference comparison means a distinct but equal Locale object also triggers a
        // reload. A first call always loads because bundle starts null.
        if (bundle == null || currentLocale != currentDefaultLocale) {
            bundle = IlvResourceUtil.getBundle("messages2", LocalizedText.class,
                    currentDefaultLocale);
            currentLocale = currentDefaultLocale;
        }
        return bundle;
    }

    /**
     * Display width.
     */
    static int displayWidth(String s) { // codepoint based
        // Example: "A" followed by U+0301 and U+4E00 gives 1 + 0 + 2 = 3, because 769 lies in the
        // pair 768..855 and U+4E00 lies in 0x2E80..0xA4CF.
        int w = 0, i = 0;
        int l = s.length();
        while (i < l) {
            int c = s.codePointAt(i);
            w += charWidth(c);
            // Advancing by charCount makes a surrogate pair count as one code point, not two
            // chars.
            i += Character.charCount(c);
        }
        return w;
    }

    /**
     * Char width.
     */
    static int charWidth(int ucs) {
        if (ucs == 0) {
            return 0;
        }
        // NUL, the C0 controls below 0x20 and DEL plus the C1 controls 0x7F..0x9F take no columns.
        if (ucs < 0x20 || (ucs >= 0x7F && ucs < 0xA0)) {
            return 0;
        }
        // test for combining chars
        int min = 0;
        // The ranges are stored flat, pair k at indexes 2k and 2k+1, so max is the index of the
        // last pair.
        int max = (zeroWidthRanges.length / 2) - 1;
        // This bounds check skips the search for anything below 768 or above 917999, which covers
        // all plain ASCII.
        if (ucs >= zeroWidthRanges[0] && ucs <= zeroWidthRanges[2 * max + 1]) {
            // Binary search over pairs: each step keeps the half that could still contain ucs, and
            // it returns 0 as soon as a pair encloses it. For example, 769 narrows to the first
            // pair 768..855.
            while (max >= min) {
                int med = (min + max) / 2;
                if (ucs > zeroWidthRanges[2 * med + 1]) {
                    min = med + 1;
                }
                else if (ucs < zeroWidthRanges[2 * med]) {
                    max = med - 1;
                }
                else {
                    return 0;
                }
            }
        }
        // test for wide chars
        if (ucs >= 0x1100
                && (ucs <= 0x115F || ucs == 0x2329 || ucs == 0x232A
                        || (ucs >= 0x2E80 && ucs <= 0xA4CF && ucs != 0x303F)
                        || (ucs >= 0xAC00 && ucs <= 0xD7A3)
                        || (ucs >= 0xF900 && ucs <= 0xFAFF)
                        || (ucs >= 0xFE30 && ucs <= 0xFE6F)
                        || (ucs >= 0xFF00 && ucs <= 0xFF60)
                        || (ucs >= 0xFFE0 && ucs <= 0xFFE6)
                        || (ucs >= 0x20000 && ucs <= 0x2FFFD) || (ucs >= 0x30000 && ucs <= 0x3FFFD))) {
            // Example: 0xAC00 falls in 0xAC00..0xD7A3 and counts as two columns.
            return 2;
        }
        // Any code point that is not a control, zero-width or listed wide character takes one
        // column, including unassigned ones.
        return 1;
    }

    /*
     * Sorted ranges of zero-width code points, as pairs of first and last
     * code point.
     */
    private final static int zeroWidthRanges[] = {
            768, 855, 861, 879, 1155, 1158, 1160, 1161, 1425, 1441, 1443, 1465, 1467, 1469,
            1471, 1471, 1473, 1474, 1476, 1476, 1536, 1539, 1552, 1557, 1611, 1624, 1648, 1648, 1750, 1764, 1767, 1768,
            1770, 1773, 1807, 1807, 1809, 1809, 1840, 1866, 1958, 1968, 2305, 2306, 2364, 2364, 2369, 2376, 2381, 2381,
            2385, 2388, 2402, 2403, 2433, 2433, 2492, 2492, 2497, 2500, 2509, 2509, 2530, 2531, 2561, 2562, 2620, 2620,
            2625, 2626, 2631, 2632, 2635, 2637, 2672, 2673, 2689, 2690, 2748, 2748, 2753, 2757, 2759, 2760, 2765, 2765,
            2786, 2787, 2817, 2817, 2876, 2876, 2879, 2879, 2881, 2883, 2893, 2893, 2902, 2902, 2946, 2946, 3008, 3008,
            3021, 3021, 3134, 3136, 3142, 3144, 3146, 3149, 3157, 3158, 3260, 3260, 3263, 3263, 3270, 3270, 3276, 3277,
            3393, 3395, 3405, 3405, 3530, 3530, 3538, 3540, 3542, 3542, 3633, 3633, 3636, 3642, 3655, 3662, 3761, 3761,
            3764, 3769, 3771, 3772, 3784, 3789, 3864, 3865, 3893, 3893, 3895, 3895, 3897, 3897, 3953, 3966, 3968, 3972,
            3974, 3975, 3984, 3991, 3993, 4028, 4038, 4038, 4141, 4144, 4146, 4146, 4150, 4151, 4153, 4153, 4184, 4185,
            4448, 4607, 5906, 5908, 5938, 5940, 5970, 5971, 6002, 6003, 6068, 6069, 6071, 6077, 6086, 6086, 6089, 6099,
            6109, 6109, 6155, 6157, 6313, 6313, 6432, 6434, 6439, 6440, 6450, 6450, 6457, 6459, 8203, 8207, 8234, 8238,
            8288, 8291, 8298, 8303, 8400, 8426, 12330, 12335, 12441, 12442, 64286, 64286, 65024, 65039, 65056, 65059,
            65279, 65279, 65529, 65531, 119143, 119145, 119155, 119170, 119173, 119179, 119210, 119213, 917505, 917505,
            917536, 917631, 917760, 917999 };
}
