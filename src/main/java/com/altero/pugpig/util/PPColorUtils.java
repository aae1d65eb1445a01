package com.altero.pugpig.util;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses CSS-style color strings into Android ARGB ints and derives text, highlight and disabled
 * colors from a background color.
 */
public class PPColorUtils {

    /**
     * Sentinel for "no color": opaque-free near-black, so a caller can tell it apart from a parsed
     * 0x00000000.
     */
    final public static int NO_COLOR_PROVIDED = 0x00010101;

    // Convert color code string to integer
    public static int colorFromString(String stringToConvert) {
        // A null argument throws here; only the exact empty string maps to the sentinel, so "  "
        // falls through and fails parsing instead.
        if (stringToConvert.equals(""))
            return NO_COLOR_PROVIDED; // Empty string is a specific code for 'not set'

        int returnColor = NO_COLOR_PROVIDED; // Default parameter

        String cString = stringToConvert.trim().toUpperCase();

        if (cString.startsWith("RGB")) { // rgba(255,255,255,0.5) or rgb(255, 255, 255)

            // Alpha is a 0 to 1 fraction, e.g. 0.5 * 255 rounds to 128; a fourth group that is
            // absent leaves alpha at 255.
            Pattern p = Pattern.compile("rgba?\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,?\\s*(-?\\d+\\.?\\d*?)?\\s*\\)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(cString);
            if (m.find()) {
                int r = 0, g = 0, b = 0, alpha = 255; // In Android, alpha = 255 is opaque, alpha = 0 is transparent.
                if (m.group(1) != null) {
                    r = Integer.parseInt(m.group(1));
                }
                if (m.group(2) != null) {
                    g = Integer.parseInt(m.group(2));
                }
                if (m.group(3) != null) {
                    b = Integer.parseInt(m.group(3));
                }
                if (m.group(4) != null) {
                    alpha = Math.round((Float.parseFloat(m.group(4)) * 255)); // Without an alpha value the colour stays fully opaque
                }
                // Each channel is clamped, so "rgb(300,0,0)" yields red 255 rather than
                // overflowing into the alpha byte.
                returnColor = Color.argb(rangeCheck(alpha), rangeCheck(r), rangeCheck(g), rangeCheck(b));
            }

        }
        else {
            if (cString.startsWith("0X")) { // Convert the 0x format into #
                // Replaces every "0X", not just the prefix; the string is uppercased first so "0x"
                // is matched too.
                cString = cString.replace("0X", "#");
            }

            if (cString.startsWith("#")) {

                // Expands "#ABC" to "#AABBCC" because Color.parseColor accepts only 6 or 8 hex
                // digits.
                if (cString.length() == 4) { // #RGB shorthand format
                    cString = "#" +
                            cString.charAt(1) + cString.charAt(1) +
                            cString.charAt(2) + cString.charAt(2) +
                            cString.charAt(3) + cString.charAt(3);

                }

            }

            try {
                // Unparseable input keeps the NO_COLOR_PROVIDED default rather than throwing.
                returnColor = Color.parseColor(cString);
            } catch (IllegalArgumentException iae) { // If its not a valid color, leave as the default
            }

        }

        return returnColor;
    }

    // Ensures value is within 0 -> 255
    static int rangeCheck(int val) {
        if (val < 0) {
            val = 0;
        } else if (val > 255) {
            val = 255;
        }
        return val;
    }

    public static int textColorForBackgroundColor(int color) {
        int result;

        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);

        if (hsv != null) {
            // Tweak based on whether the hue is in the bright range
            boolean isBrightHue = false;
            // Hue is in degrees 0 to 360, so the fractions are scaled to it: 36 to 198 degrees,
            // from orange through yellow and green to cyan.
            if (hsv[0] > 0.1f * 360 && hsv[0] < 0.55f * 360) {
                isBrightHue = true;
            }

            // If neutral colour or bright hue, and is bright enough, make text colour black
            if ((hsv[2] > 0.6f) && ((hsv[1] < 0.3F) || isBrightHue)) {
                result = Color.BLACK;
            } else {
                result = Color.WHITE;
            }
        } else {
            result = Color.GRAY;
        }

        return (result);
    }

    // Darken light colours and lighten dark ones
    public static int highlightColorForColor(int color) {
        int result = 0;

        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);

        if (hsv != null) {

            // Shifts value by 0.2 toward the middle, e.g. 0.8 becomes 0.6 and 0.3 becomes 0.5,
            // keeping it within 0 to 1.
            if (hsv[2] > 0.5f) {
                hsv[2] -= 0.2f;
            } else {
                hsv[2] += 0.2f;
            }

            result = Color.HSVToColor(hsv);
        }

        return (result);
    }

    public static int colorWith(float red, float green, float blue, float alpha) {

        // Reformat rgba parameters 0->1 into int 0->255 base
        alpha = alpha * 255;
        red = red * 255;
        green = green * 255;
        blue = blue * 255;

        // Inputs outside 0 to 1 are not clamped; the float-to-int cast truncates, so 0.999 becomes
        // 254.
        return android.graphics.Color.argb((int) alpha,(int) red, (int) green, (int) blue);
    }

    public static int darkTextColor() {
        return Color.BLACK;
    }

    public static int lightTextColor() {
        return Color.WHITE;
    }

    // Changes the alpha of an existing color, leaving rgb unchanged
    public static int colorWithAlpha(int color, int alpha) {
        int newColor = color;
        // Returns the original int untouched when the alpha already matches.
        if (Color.alpha(color) != alpha) {
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            newColor = Color.argb(alpha, red, green, blue);
        }

        return(newColor);
    }

    public static int disabledColorForColor(int color) {
        // Alpha 64 of 255 is about 25 percent opacity.
        return (colorWithAlpha(color, 64));
    }
}
