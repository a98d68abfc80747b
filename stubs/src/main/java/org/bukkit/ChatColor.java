// Stand-in for the Bukkit API: only what the plugin and the server stand-in use, with the published signatures.
package org.bukkit;

/**
 * Chat formatting codes. Each prints as the section sign followed by its code character.
 */
public enum ChatColor {
    DARK_RED('4'),
    GOLD('6'),
    GREEN('a'),
    RED('c'),
    WHITE('f'),
    BOLD('l'),
    RESET('r');

    public static final char COLOR_CHAR = '\u00A7';

    // Every code a client understands, colours and formats, not only the constants above.
    private static final String CODES = "0123456789abcdefklmnorx";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    /**
     * Replaces altColorChar by the section sign wherever a known code follows it; the code itself
     * is written in lower case.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder out = new StringBuilder(textToTranslate);
        for (int i = 0; i + 1 < out.length(); i++) {
            char next = Character.toLowerCase(out.charAt(i + 1));
            if (out.charAt(i) == altColorChar && CODES.indexOf(next) >= 0) {
                out.setCharAt(i, COLOR_CHAR);
                out.setCharAt(i + 1, next);
            }
        }
        return out.toString();
    }
}
