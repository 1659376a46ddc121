/*
 * Turns config templates and player chat text into Adventure Components. Config templates get
 * plain placeholder substitution; if the result then contains a recognised MiniMessage style tag,
 * the whole text is parsed as MiniMessage after converting & codes to tags, and otherwise, or when
 * that parse throws, it is parsed as legacy & text with hex support. Player text passes through
 * sanitizePlayer, which strips tag-shaped text and every & code family the player lacks permission
 * for, and is only ever parsed as legacy. configComponents lets callers splice prebuilt Components
 * into a template by hiding their placeholders behind unique tokens while the text is parsed.
 */
package dev.dusk.duskchat.format;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

public final class TextFormatter {
    /**
     * Legacy parser using '&' as the code character and accepting &#rrggbb hex colours.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .build();
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    /**
     * Anything in angle brackets of 1 to 96 characters with no '>' or line break; longer bracketed
     * text survives stripping.
     */
    private static final Pattern MINI_TAG = Pattern.compile("(?i)<[^>\\r\\n]{1,96}>");
    /**
     * Only opening or closing tags for hex colours, two-stop gradients, named colours and
     * decorations match, so a template containing just placeholders like <message> is still parsed
     * as legacy.
     */
    private static final Pattern RICH_MINI_TAG = Pattern.compile(
            "(?i)</?(?:#[0-9a-f]{6}|gradient(?::#[0-9a-f]{6}){2}|bold|italic|underlined|strikethrough|obfuscated|reset|black|dark_(?:blue|green|aqua|red|purple|gray)|gray|blue|green|aqua|red|light_purple|gold|yellow|white)>"
    );
    private static final Pattern COLOR_CODE = Pattern.compile("(?i)&[0-9a-f]");
    private static final Pattern HEX_CODE = Pattern.compile("(?i)&#[0-9a-f]{6}");
    private static final Pattern BOLD_CODE = Pattern.compile("(?i)&l");
    private static final Pattern ITALIC_CODE = Pattern.compile("(?i)&o");
    private static final Pattern DECORATION_CODE = Pattern.compile("(?i)&[kmn]");
    private static final Pattern RESET_CODE = Pattern.compile("(?i)&r");
    private static final Pattern HEX_DIGITS = Pattern.compile("(?i)[0-9a-f]{6}");
    /**
     * Shared by all instances and threads; each placeholder token gets a fresh number, so tokens
     * from concurrent calls never collide.
     */
    private static final AtomicLong TOKENS = new AtomicLong();

    /**
     * Tag detection runs after substitution, so tags inside substituted values also switch the
     * parse to MiniMessage.
     */
    public Component config(String template, Map<String, String> values) {
        String text = replace(template, values);
        if (RICH_MINI_TAG.matcher(text).find()) {
            try {
                // Converting & codes first lets one template mix legacy codes and MiniMessage
                // tags; on failure the legacy parser shows any tags as literal text.
                return MINI.deserialize(legacyToMini(text));
            } catch (RuntimeException ignored) {
                // Fall back to legacy parsing below
            }
        }
        return LEGACY.deserialize(text);
    }

    /**
     * Never parsed as MiniMessage, so any leftover angle-bracket text appears literally.
     */
    public Component playerMessage(Player player, String message) {
        return LEGACY.deserialize(sanitizePlayer(player, message));
    }

    public Component legacy(String value) {
        return LEGACY.deserialize(value);
    }

    /**
     * Tags are removed before the & code checks; e.g. a player holding only the colour permission
     * who sends "&l&cHi <red>x" gets "&cHi x".
     */
    public String sanitizePlayer(Player player, String message) {
        String safe = MINI_TAG.matcher(message).replaceAll("");
        if (!player.hasPermission("duskchat.format.hex")) {
            safe = HEX_CODE.matcher(safe).replaceAll("");
        }
        if (!player.hasPermission("duskchat.format.color")) {
            safe = COLOR_CODE.matcher(safe).replaceAll("");
        }
        if (!player.hasPermission("duskchat.format.bold")) {
            safe = BOLD_CODE.matcher(safe).replaceAll("");
        }
        if (!player.hasPermission("duskchat.format.italic")) {
            safe = ITALIC_CODE.matcher(safe).replaceAll("");
        }
        if (!player.hasPermission("duskchat.format.decoration")) {
            safe = DECORATION_CODE.matcher(safe).replaceAll("");
        }
        if (!player.hasPermission("duskchat.format.reset")) {
            safe = RESET_CODE.matcher(safe).replaceAll("");
        }
        return safe;
    }

    /**
     * Each componentValues key is replaced by a token like __dusk_component_7__ before text
     * substitution and parsing, so neither step can alter it; afterwards replaceText swaps each
     * literal token for its Component. Keys absent from the template produce tokens that simply
     * match nothing.
     */
    public Component configComponents(String template, Map<String, String> textValues, Map<String, Component> componentValues) {
        String protectedTemplate = template;
        Map<String, String> tokens = new LinkedHashMap<>();
        for (String placeholder : componentValues.keySet()) {
            String token = "__dusk_component_" + TOKENS.incrementAndGet() + "__";
            protectedTemplate = protectedTemplate.replace(placeholder, token);
            tokens.put(token, placeholder);
        }
        Component result = config(protectedTemplate, textValues);
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            Component replacement = componentValues.get(token.getValue());
            result = result.replaceText(builder -> builder.matchLiteral(token.getKey()).replacement(replacement));
        }
        return result;
    }

    /**
     * Removes only tag-shaped text; & codes are kept.
     */
    public String sanitizePlain(String value) {
        return MINI_TAG.matcher(value).replaceAll("");
    }

    /**
     * Applied one after another in map iteration order, so text inserted by an earlier value can
     * be rewritten by a later key.
     */
    private String replace(String input, Map<String, String> values) {
        String result = input;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Walks the text once, e.g. "&#1a2b3cHi&lX" becomes "<#1a2b3c>Hi<bold>X"; a trailing lone '&'
     * is copied unchanged.
     */
    private static String legacyToMini(String input) {
        StringBuilder output = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char current = input.charAt(i);
            if (current == '&' && i + 1 < input.length()) {
                // The pre-increment consumes the code character so the loop's own increment moves
                // past it.
                char code = Character.toLowerCase(input.charAt(++i));
                // Needs all six characters after '#'; "&#" without six hex digits falls to the
                // switch, hits the default and is copied as literal "&#".
                if (code == '#' && i + 6 < input.length()) {
                    String hex = input.substring(i + 1, i + 7);
                    if (HEX_DIGITS.matcher(hex).matches()) {
                        output.append("<#").append(hex).append('>');
                        i += 6;
                        continue;
                    }
                }
                String tag = switch (code) {
                    case '0' -> "black";
                    case '1' -> "dark_blue";
                    case '2' -> "dark_green";
                    case '3' -> "dark_aqua";
                    case '4' -> "dark_red";
                    case '5' -> "dark_purple";
                    case '6' -> "gold";
                    case '7' -> "gray";
                    case '8' -> "dark_gray";
                    case '9' -> "blue";
                    case 'a' -> "green";
                    case 'b' -> "aqua";
                    case 'c' -> "red";
                    case 'd' -> "light_purple";
                    case 'e' -> "yellow";
                    case 'f' -> "white";
                    case 'k' -> "obfuscated";
                    case 'l' -> "bold";
                    case 'm' -> "strikethrough";
                    case 'n' -> "underlined";
                    case 'o' -> "italic";
                    case 'r' -> "reset";
                    default -> null;
                };
                if (tag == null) {
                    // Unknown codes keep both characters, with the code in its original case.
                    output.append('&').append(input.charAt(i));
                } else {
                    output.append('<').append(tag).append('>');
                }
            } else {
                output.append(current);
            }
        }
        return output.toString();
    }
}
