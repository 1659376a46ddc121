/*
 * Parses and prints a major.minor[.patch] version. parse strips whitespace, requires the whole
 * text to match, reads a missing patch as 0, and throws IllegalArgumentException for null or any
 * other text. toString omits a zero patch, so "1.21.0" prints as "1.21".
 */
package dev.dusk.duskchat.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Minecraft release such as 1.21 or 1.21.4.
 */
public record MinecraftVersion(int major, int minor, int patch) {
    private static final Pattern FORMAT = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");

    public static MinecraftVersion parse(String text) {
        Matcher matcher = FORMAT.matcher(text == null ? "" : text.strip());
        if (!matcher.matches()) throw new IllegalArgumentException("Not a Minecraft version: " + text);
        return new MinecraftVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
    }

    @Override
    public String toString() {
        return major + "." + minor + (patch == 0 ? "" : "." + patch);
    }
}
