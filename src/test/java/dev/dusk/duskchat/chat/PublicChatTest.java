/*
 * Runs chat through a full StandIn server and checks what each player is sent: formats chosen by
 * permission, codes and replacements, hidden and ignored recipients, refusals, the global mute,
 * mentions, item previews, name hovers and clicks, join and quit messages, and PlaceholderAPI and
 * LuckPerms values.
 */
package dev.dusk.duskchat.chat;

import static dev.dusk.duskchat.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dusk.duskchat.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublicChatTest {
    /**
     * A cooldown of 0 keeps a player's consecutive lines from being refused.
     */
    private static final String QUICK = "chat:\n  cooldown-seconds: 0\n";

    @TempDir
    Path folder;

    @Test
    void formatsCodesReplacementsAndRecipients() throws Exception {
        // The vip format needs duskchat.format.vip. hide-public-chat makes ignoring a player also
        // hide that player's public lines, as Dave's case shows.
        String config = QUICK + "ignore:\n  hide-public-chat: true\nreplacements:\n  heart:\n    text: '<3'\n    replacement: '&c❤'\n"
                + "formats:\n  vip:\n    priority: 10\n    permission: duskchat.format.vip\n    format: '&6[VIP] %player_name% &8» &f<message>'\n";
        try (StandIn server = new StandIn(folder, config)) {
            // Alice joins with the vip format and color permissions; Bob has neither.
            server.run("join Alice duskchat.format.vip duskchat.format.color", "join Bob", "join Carol", "join Dave");
            List<String> vip = server.run("Alice: &ahi <3 &#ff0000red");
            assertTrue(has(vip, "Bob <- ", "[VIP] "));
            // &a becomes green, <3 becomes the red heart from replacements, and the &#ff0000 code
            // becomes red.
            assertTrue(has(vip, "Bob <- ", "<green>hi </green><red>❤ red"));
            // Alice's MiniMessage tags are dropped, leaving the words in the format's white.
            assertTrue(has(server.run("Alice: <bold>bold</bold> words"), "Bob <- ", "<white>bold words"));
            List<String> plain = server.run("Bob: &ahello");
            // Bob lacks the color permission, so &a is removed rather than applied, and he gets
            // the default format without [VIP].
            assertTrue(has(plain, "Alice <- ", "<dark_gray>» </dark_gray><white>hello"));
            assertFalse(has(plain, "Alice <- ", "[VIP]"));
            // Carol hides public chat and Dave ignores Alice, so only Bob still sees her next
            // line.
            server.run("Carol: /chattoggle", "Dave: /ignore Alice");
            List<String> hidden = server.run("Alice: one more line");
            assertTrue(has(hidden, "Bob <- ", "one more line"));
            assertFalse(has(hidden, "Carol <- ", "one more line"));
            assertFalse(has(hidden, "Dave <- ", "one more line"));
        }
    }

    @Test
    void aRefusedLineReachesNobodyAndItsSenderHearsWhy() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Alice", "join Bob");
            List<String> refused = server.run("Alice: THIS IS ALL SHOUTING HERE");
            // The default config refuses this many capitals and tells only the sender why.
            assertTrue(has(refused, "Alice <- ", "Please do not use so many capital letters."));
            assertFalse(has(refused, "Bob <- ", "SHOUTING"));
            // The refused line started no cooldown, so this one goes through, while the default
            // cooldown refuses the line right after it.
            assertTrue(has(server.run("Alice: good morning"), "Bob <- ", "good morning"));
            assertTrue(has(server.run("Alice: and again"), "Alice <- ", "Please wait before sending another message."));
        }
    }

    @Test
    void chatMuteSilencesChatUntilRunAgain() throws Exception {
        try (StandIn server = new StandIn(folder, QUICK)) {
            server.run("join Alice", "join Bob");
            assertTrue(server.run("console: /chatmute").contains("console <- ⏵ DuskChat | Public chat is now muted."));
            List<String> muted = server.run("Alice: anyone there");
            assertTrue(has(muted, "Alice <- ", "Chat is muted right now."));
            assertFalse(has(muted, "Bob <- ", "anyone"));
            // info reports the mute set from the console.
            assertTrue(has(server.run("console: /duskchat info"), "console <- ", "muted=true"));
            server.run("console: /chatmute");
            assertTrue(has(server.run("Alice: back again"), "Bob <- ", "back again"));
        }
    }

    @Test
    void mentionsHighlightAndNotifyTheMentionedOnly() throws Exception {
        // Turns on the chat notice to the mentioned player, checked below together with the
        // highlight, sound and action bar.
        try (StandIn server = new StandIn(folder, QUICK + "mentions:\n  chat-notification:\n    enabled: true\n")) {
            server.run("join Alice", "join Bob", "join Carol");
            List<String> out = server.run("Alice: hi Bob and Alice");
            assertTrue(has(out, "Carol <- ", "<#B24AEC>@Bob</#B24AEC>"));
            assertTrue(out.contains("Bob sound BLOCK_NOTE_BLOCK_PLING 1.0 2.0"));
            assertTrue(has(out, "Bob <-actionbar ", "You were mentioned by </white><#B24AEC>@Alice"));
            assertTrue(has(out, "Bob <- ", "@Alice </#B24AEC><white>mentioned you."));
            // Alice named herself in the line but gets no sound or action bar.
            assertFalse(has(out, "Alice sound", ""));
            assertFalse(has(out, "Alice <-actionbar", ""));
            server.run("Bob: /ignore Carol");
            // After Bob ignores Carol, her mention of him plays no sound.
            assertFalse(has(server.run("Carol: hey Bob"), "Bob sound", ""));
        }
    }

    @Test
    void previewsShowItemsAndOpenReadOnlyCopies() throws Exception {
        try (StandIn server = new StandIn(folder, QUICK)) {
            // Carol's join line with -duskchat.replacement.inventory leaves her [inv] as plain
            // text below; Alice is given three diamonds, which [item] then shows.
            server.run("join Alice", "join Bob", "join Carol -duskchat.replacement.inventory", "give Alice DIAMOND 3");
            assertTrue(has(server.run("Alice: look [item]"), "Bob <- ", "<hover:show_item:diamond:3><white>[Diamond </white><gray>x3</gray>"));
            assertTrue(has(server.run("Bob: empty [item]"), "Alice <- ", "[Empty Hand]"));
            assertTrue(has(server.run("Carol: my [inv]"), "Alice <- ", "my [inv]"));
            // Takes the preview id out of the click event in the output; the pattern accepts hex
            // digits and dashes.
            Matcher click = Pattern.compile("run_command:'/duskchatpreview ([0-9a-f-]+)'").matcher(String.join("\n", server.run("Alice: my stuff [inv]")));
            assertTrue(click.find());
            // The preview is titled with the owner's name and lists slot 0 as three diamonds.
            assertTrue(server.run("Bob: /duskchatpreview " + click.group(1)).contains("Bob opens \"Inventory of Alice\" 0:DIAMONDx3"));
            // Clicks and drags in the preview are cancelled, while Alice's own click in slot 0 is
            // allowed.
            assertTrue(server.run("click Bob 0").contains("Bob click 0 cancelled"));
            assertTrue(server.run("drag Bob").contains("Bob drag cancelled"));
            assertTrue(server.run("click Alice 0").contains("Alice click 0 allowed"));
            assertTrue(has(server.run("Alice: my chest [ec]"), "Bob <- ", "Click to view Alice's ender chest"));
            // A random id was never registered, so it reads as expired.
            assertTrue(has(server.run("Bob: /duskchatpreview " + java.util.UUID.randomUUID()), "Bob <- ", "That preview has expired."));
        }
    }

    @Test
    void playerInfoHoverAndClickOnNames() throws Exception {
        try (StandIn server = new StandIn(folder, QUICK)) {
            // stat and ping set what the hover shows. PLAY_ONE_MINUTE counts ticks, so 144000 / 20
            // = 7200 seconds, which is shown as 2h.
            server.run("join Alice", "join Bob", "stat Alice PLAYER_KILLS 5", "stat Alice DEATHS 2", "stat Alice PLAY_ONE_MINUTE 144000", "ping Alice 42", "Alice: first");
            List<String> out = server.run("Alice: second");
            // With the shipped config, a click on the name suggests /msg to that player.
            assertTrue(has(out, "Bob <- ", "<click:suggest_command:'/msg Alice '>"));
            assertTrue(has(out, "Bob <- ", "Rank: </gray><white>Player\\n</white><gray>Kills: </gray><white>5\\n</white><gray>Deaths: </gray><white>2\\n"
                    + "</white><gray>Ping: </gray><white>42ms\\n</white><gray>Playtime: </gray><white>2h"));
            Path config = folder.resolve("plugins/DuskChat/config.yml");
            // The click action is edited on disk and applied by /duskchat reload.
            Files.writeString(config, Files.readString(config).replace("click-action: SUGGEST_COMMAND", "click-action: RUN_COMMAND"));
            server.run("console: /duskchat reload");
            assertTrue(has(server.run("Alice: third"), "Bob <- ", "<click:run_command:'/msg Alice '>"));
            Files.writeString(config, Files.readString(config).replace("click-action: RUN_COMMAND", "click-action: NONE"));
            server.run("console: /duskchat reload");
            assertFalse(has(server.run("Alice: fourth"), "Bob <- ", "<click:"));
        }
    }

    @Test
    void joinAndQuitMessagesFollowTheirSwitch() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Bob");
            assertTrue(server.run("join Alice").contains("Bob <- <yellow>Alice joined the game"));
            assertTrue(server.run("quit Alice").contains("Bob <- <yellow>Alice left the game"));
            Path file = folder.resolve("plugins/DuskChat/config.yml");
            // Turns off the first enabled key whose next line starts with two spaces and join,
            // which is the switch for these messages.
            Files.writeString(file, Files.readString(file).replaceFirst("enabled: true\n  join", "enabled: false\n  join"));
            server.run("console: /duskchat reload");
            // Bob gets no line at all, neither for the join nor for the quit.
            assertFalse(has(server.run("join Alice", "quit Alice"), "Bob <- ", ""));
        }
    }

    @Test
    void placeholderApiAndLuckPermsFillFormatsAndRank() throws Exception {
        String config = QUICK + "formats:\n  default:\n    format: '%luckperms_prefix% %player_name% %player_uuid% &8» &f<message>'\n";
        try (StandIn server = new StandIn(folder, config, "--with")) {
            assertTrue(server.output().contains("[DuskChat] INFO LuckPerms native placeholder fallback enabled."));
            // lp lines set each player's group and optional prefix before they join; Bob has no
            // prefix.
            List<String> out = server.run("lp Alice admin &c[Admin]", "lp Bob builder", "join Alice", "join Bob", "Alice: hi", "Bob: yo");
            // Alice's &c prefix colors both the start of her line and the rank in the hover.
            assertTrue(has(out, "Bob <- <red>[Admin] ", "Rank: </gray><red>[Admin]"));
            assertTrue(has(out, "Bob <- ", " 10920508-d5d8-3eed-93d2-92f193afe7d7 "));
            // Without a prefix, the rank shows Bob's group name.
            assertTrue(has(out, "Alice <- ", "Rank: </gray><white>builder"));
        }
    }
}
