/*
 * Checks that TextFormatter turns legacy & codes into MiniMessage beside tags already written in
 * MiniMessage, filling %name% with Bob before MiniMessage serializes the result back to text.
 */
package dev.dusk.duskchat.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;
import org.junit.jupiter.api.Test;

class TextFormatterTest {
    private static String render(String template) {
        return MiniMessage.miniMessage().serialize(new TextFormatter().config(template, Map.of("%name%", "Bob")));
    }

    @Test
    void legacyCodesBecomeMiniMessageBesideRichTags() {
        assertEquals("<gradient:#FF0000:#0000FF>Dusk</gradient> <green>Go <#123456>Bob </#123456></green>plain",
                render("<gradient:#ff0000:#0000ff>Dusk</gradient> &aGo &#123456%name% &rplain"));
        assertEquals("<green>Go <bold>Bob", render("&aGo &l%name%"));
        // An & with no code after it stays as text.
        assertEquals("<gold>Tom&Jerry", render("<gold>Tom&Jerry"));
        // The backslashes MiniMessage adds inside the quoted command are removed before comparing.
        assertEquals("<click:run_command:'/op Bob'>x", render("<click:run_command:'/op %name%'>x").replace("\\", ""));
    }
}
