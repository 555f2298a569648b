/*
 * Holds the four offered FlatLaf themes as rows of config value, menu label and look-and-feel
 * class, and maps between those three forms. It also adjusts colours for dark themes. isDark
 * checks the active look-and-feel, and luminance and contrast score a colour pair against the 4.5
 * threshold. lightened raises a colour until it passes, and lightenedHtml applies this to colour
 * values inside HTML tags. Colour strings go through parse, which accepts six-digit hex or CSS
 * names. The public colour helpers have overloads that take the dark state and theme colours as
 * arguments, so their decisions can run without a look-and-feel installed.
 */
package client;

import com.formdev.flatlaf.FlatLaf;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.text.html.StyleSheet;

/**
 * The client's look-and-feels, in one place: the FlatLaf themes offered as a single "UI Theme" setting,
 * plus colour helpers that keep chat and report text readable on dark themes.
 */
public final class UiThemes {

    private UiThemes() {
    }

    /** {@code { config value, display name, look-and-feel class }}. */
    private static final String[][] THEMES = {
            { "flatlaf", "Flat Light", "com.formdev.flatlaf.FlatLightLaf" },
            { "flatlafintellij", "Flat IntelliJ", "com.formdev.flatlaf.FlatIntelliJLaf" },
            { "flatlafdark", "Flat Dark", "com.formdev.flatlaf.FlatDarkLaf" },
            { "flatlafdarcula", "Flat Darcula", "com.formdev.flatlaf.FlatDarculaLaf" } };

    /** Number of offered themes. */
    public static int count() {
        return THEMES.length;
    }

    /** Menu label of theme {@code i}. */
    public static String name(final int i) {
        // Throws ArrayIndexOutOfBoundsException for any i outside 0 to count() - 1.
        return THEMES[i][1];
    }

    /** The {@code ui.theme} value that selects theme {@code i}. */
    public static String configValue(final int i) {
        return THEMES[i][0];
    }

    /** Index of the theme {@code ui.theme} names, or -1 for an unknown value. */
    public static int indexOfConfigValue(final String configValue) {
        for (int i = 0; i < THEMES.length; i++) {
            // The lookup trims and ignores case, so " FlatLafDark " finds index 2; null is
            // compared as an empty string, and no row's value is empty.
            if (THEMES[i][0].equalsIgnoreCase((configValue == null) ? "" : configValue.trim())) {
                return i;
            }
        }
        return -1;
    }

    /** The look-and-feel class a {@code ui.theme} value selects, or {@code null} for an unknown value. */
    public static String className(final String configValue) {
        final int i = indexOfConfigValue(configValue);
        return (i < 0) ? null : THEMES[i][2];
    }

    /** The {@code ui.theme} value of the theme with look-and-feel class {@code className}, or null. */
    public static String configValueOf(final String className) {
        for (final String[] theme : THEMES) {
            // Class names must match exactly, case included, unlike the config-value lookup.
            if (theme[2].equals(className)) {
                return theme[0];
            }
        }
        return null;
    }

    /**
     * Maps a look-and-feel picked in MegaMek's settings back to its {@code ui.theme} value, or returns
     * {@code null} when it is not one of our themes or is the current one already.
     */
    public static String afterMegaMekPick(final String className, final String current) {
        final String value = configValueOf(className);
        // Example: picking the FlatDarkLaf class while current is "FLATLAFDARK" returns null; with
        // current "flatlaf" it returns "flatlafdark".
        return (value == null) || value.equalsIgnoreCase((current == null) ? "" : current.trim())
                ? null : value;
    }

    /** Whether the look-and-feel in force is a dark FlatLaf theme. */
    public static boolean isDark() {
        final LookAndFeel laf = UIManager.getLookAndFeel();
        // Only FlatLaf themes can count as dark; any other look-and-feel is treated as light.
        return (laf instanceof FlatLaf) && ((FlatLaf) laf).isDark();
    }

    // Fallbacks for the theme's text-pane background and text when the UI manager has none.
    static final Color DARK_TEXT_BACKGROUND = new Color(0x46494b);
    static final Color DARK_TEXT = new Color(0xdddddd);
    public static final Color DARK_CELL_TEXT = new Color(0xf0f0f0);

    /** The UI manager's colour for {@code key} as a plain copy, or {@code fallback} when it is unset. */
    private static Color themeColor(final String key, final Color fallback) {
        final Color c = UIManager.getColor(key);
        // new Color(int) keeps the red, green and blue of whatever Color the UI manager holds, but
        // always builds a plain, fully opaque Color.
        return (c == null) ? fallback : new Color(c.getRGB());
    }

    public static Color chatBackground(final String configured) {
        // Passes the live dark state and theme background to the overload below, which does the
        // deciding.
        return chatBackground(configured, isDark(), themeColor("TextPane.background", DARK_TEXT_BACKGROUND));
    }

    /** The configured chat background (white if unset), replaced by the theme's when it is light on a dark theme. */
    public static Color chatBackground(final String configured, final boolean dark,
                                final Color themeBackground) {
        Color c = parse(configured);
        if (c == null) {
            c = Color.white;
        }
        // A luminance above 0.4 counts as light: plain white, with luminance 1.0, is swapped for
        // the theme background on a dark theme, while a dark configured colour is kept.
        return (dark && (luminance(c) > 0.4)) ? themeBackground : c;
    }

    /**
     * The text colour to draw chat with on the background {@code on}: the configured one (black if
     * unset), or on a dark theme the theme's text colour when the configured one is not readable there.
     */
    public static Color chatText(final String configured, final Color on) {
        return chatText(configured, on, isDark(), themeColor("TextPane.foreground", DARK_TEXT));
    }

    public static Color chatText(final String configured, final Color on, final boolean dark,
                          final Color themeText) {
        Color c = parse(configured);
        if (c == null) {
            c = Color.black;
        }
        // Example: the default black on the 0x46494b fallback background gives a contrast of about
        // (0.066 + 0.05) / 0.05 ≈ 2.3, below 4.5, so the theme text colour is used.
        return (dark && (contrast(c, on) < READABLE)) ? themeText : c;
    }

    /** Renders a colour as a lower-case {@code #rrggbb} string. */
    public static String html(final Color c) {
        // Alpha is dropped, and each channel is written as two hex digits.
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** The colour, lightened for readability on {@code on} while the theme is dark. */
    public static Color readable(final Color c, final Color on) {
        return (isDark()) ? lightened(c, on) : c;
    }

    /**
     * On a dark background, raises {@code c} until it reaches readable contrast: first by brightness,
     * then by mixing with white, finally white itself. Other colours are returned unchanged.
     */
    public static Color lightened(final Color c, final Color on) {
        // Nothing is changed when c is null, when the background is light (luminance over 0.4), or
        // when c already reaches 4.5.
        if ((c == null) || ((luminance(on) > 0.4) || (contrast(c, on) >= READABLE))) {
            return c;
        }
        final float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        // Each of up to 20 steps moves brightness a twentieth of the remaining way to 1, keeping
        // hue and saturation; for example, brightness 0.4 at step 5 becomes 0.4 + 0.6 × 0.25 =
        // 0.55. The first step that passes is returned.
        for (int step = 1; step <= 20; step++) {
            final Color brighter = new Color(Color.HSBtoRGB(hsb[0], hsb[1],
                    hsb[2] + ((1 - hsb[2]) * (step / 20f))));
            if (contrast(brighter, on) >= READABLE) {
                return brighter;
            }
        }

        // Step 20 above already reached full brightness and failed, so that colour is now blended
        // toward white in 20 even steps, which also removes its saturation.
        final Color full = new Color(Color.HSBtoRGB(hsb[0], hsb[1], 1f));
        for (int step = 1; step <= 20; step++) {
            final float t = step / 20f;
            final Color mixed = new Color(
                    Math.round(full.getRed() + (((255 - full.getRed())) * t)),
                    Math.round(full.getGreen() + (((255 - full.getGreen())) * t)),
                    Math.round(full.getBlue() + (((255 - full.getBlue())) * t)));
            if (contrast(mixed, on) >= READABLE) {
                return mixed;
            }
        }

        // Reached only when even white fails: on a background with luminance 0.4, white's contrast
        // is only 1.05 / 0.45 ≈ 2.3.
        return Color.white;
    }

    // A "color=" attribute or "color:" property not preceded by a letter or hyphen; group 3 is the value.
    private static final Pattern HTML_COLOR = Pattern
            .compile("(?i)(?<![a-z-])(color\\s*[=:]\\s*)([\"']?)(#?[0-9a-z]+)");

    public static String readableHtml(final String html, final Color on) {
        return (isDark()) ? lightenedHtml(html, on) : html;
    }

    // Any tag; colours are only rewritten inside tags.
    private static final Pattern HTML_TAG = Pattern.compile("<[^<>]*>");

    /** Lightens the colours named in the tags of {@code html} for readability on {@code on}. */
    public static String lightenedHtml(final String html, final Color on) {
        // With no '<' there can be no tags, so the text is returned as is, null included.
        if ((html == null) || (html.indexOf('<') < 0)) {
            return html;
        }

        final Matcher tags = HTML_TAG.matcher(html);
        final StringBuilder out = new StringBuilder(html.length() + 16);
        while (tags.find()) {
            // quoteReplacement stops any '$' or '\' in the rewritten tag from being read as a
            // group reference.
            tags.appendReplacement(out, Matcher.quoteReplacement(lightenedTag(tags.group(), on)));
        }
        // Copies the text after the last tag unchanged.
        tags.appendTail(out);

        return out.toString();
    }

    private static String lightenedTag(final String tag, final Color on) {
        final Matcher m = HTML_COLOR.matcher(tag);
        final StringBuilder out = new StringBuilder(tag.length() + 8);
        while (m.find()) {
            final Color c = parse(m.group(3));
            final Color fixed = (c == null) ? null : lightened(c, on);

            // Unparsable or already readable values are copied unchanged.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2)
                    + ((fixed == null) || fixed.equals(c) ? m.group(3) : html(fixed))));
        }
        m.appendTail(out);

        return out.toString();
    }

    /** A table cell colour, darkened while the theme is dark. */
    public static Color cell(final Color c) {
        return (isDark()) ? darkCell(c) : c;
    }

    /** The same hue with slightly less saturation and its brightness scaled into a dark range. */
    public static Color darkCell(final Color c) {
        // Maps brightness 0..1 linearly into 0.06..0.44, so white becomes a grey of about 112 per
        // channel and black a near-black of about 15.
        final float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        return Color
                .getHSBColor(hsb[0], hsb[1] * 0.9f, 0.06f + 0.38f * hsb[2]);
    }

    /**
     * Parses a six-digit hex colour (with or without {@code #}) or a CSS colour name; null for anything
     * else.
     */
    public static Color parse(final String value) {
        if ((value == null) || value.trim().isEmpty()) {
            return null;
        }

        final String v = value.trim();
        // Only exactly six digits are accepted; shorthand such as "#fff" then fails the name check
        // because of its '#'.
        if (v.matches("(?i)#?[0-9a-f]{6}")) {
            // Six hex digits are at most 0xffffff, so parseInt cannot overflow, and the resulting
            // Color is opaque.
            return new Color(Integer.parseInt(v.startsWith("#") ? v.substring(1) : v, 16));
        }

        if (!v.matches("(?i)[a-z]+")) {
            return null;
        }

        // CSS is a single shared StyleSheet, so lookups on it are serialized.
        synchronized (CSS) {
            return CSS.stringToColor(v.toLowerCase());
        }
    }

    // Resolves CSS colour names; access is synchronized.
    private static final StyleSheet CSS = new StyleSheet();

    /** WCAG relative luminance. */
    static double luminance(final Color c) {
        return (0.2126 * channel(c.getRed())) + (0.7152 * channel(c.getGreen()))
                + (0.0722 * channel(c.getBlue()));
    }

    private static double channel(final int v) {
        final double s = v / 255.0;
        // This is sRGB linearisation: values up to 0.03928 scale linearly and larger ones follow
        // the 2.4 power curve; for example, channel 128 gives about 0.216.
        return (s <= 0.03928) ? (s / 12.92) : Math.pow((s + 0.055) / 1.055, 2.4);
    }

    /** WCAG contrast ratio: 1, two identical colours, to 21, black on white. */
    public static double contrast(final Color a, final Color b) {
        final double la = luminance(a);
        final double lb = luminance(b);
        // The 0.05 added to both keeps black, with luminance 0, from dividing by zero; white on
        // black gives 1.05 / 0.05 = 21.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    // WCAG AA contrast for normal text.
    static final double READABLE = 4.5;

    /**
     * Registers the FlatLaf themes with the UI manager so they are listed among the installed
     * look-and-feels. Idempotent.
     */
    public static void install() {
        for (final String[] theme : THEMES) {
            boolean listed = false;
            for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                // A theme whose class is already installed under any name is not added again,
                // which is what makes repeated calls harmless.
                listed |= info.getClassName().equals(theme[2]);
            }
            if (!listed) {
                UIManager.installLookAndFeel(theme[1], theme[2]);
            }
        }
    }

}
