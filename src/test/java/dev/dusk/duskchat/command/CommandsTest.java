/*
 * Runs the plugin's commands through StandIn players and the console and checks replies, sounds
 * and who receives what: private messages with reply and spy, /ignore, the personal toggles, staff
 * chat and its mode, /chatclear, the /duskchat admin command with a live reload, and tab
 * completion. Carol joins with op and acts as the staff member who gets past refusals and may use
 * staff-only commands.
 */
package dev.dusk.duskchat.command;

import static dev.dusk.duskchat.StandIn.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dusk.duskchat.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    Path folder;

    @Test
    void privateMessagesReplySpyAndRefusals() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            // Carol turns on spy, so she sees the private message below while Dave sees nothing.
            server.run("join Alice", "join Bob", "join Carol op", "join Dave", "Carol: /spy");
            List<String> sent = server.run("Alice: /msg Bob hi there");
            assertTrue(has(sent, "Alice <- ", "<gray>To </gray><dark_gray>-> </dark_gray><gray>Bob </gray><dark_gray>» </dark_gray><white>hi there"));
            assertTrue(has(sent, "Bob <- ", "<gray>From </gray><dark_gray>-> </dark_gray><gray>Alice </gray><dark_gray>» </dark_gray><white>hi there"));
            assertTrue(sent.contains("Bob sound BLOCK_AMETHYST_BLOCK_CHIME 1.0 1.0"));
            assertTrue(has(sent, "Carol <- ", "[Spy: Alice → Bob] </dark_gray><gray>hi there"));
            assertFalse(has(sent, "Dave <- ", ""));
            // Bob's /reply goes to Alice, the last player to message him.
            assertTrue(has(server.run("Bob: /reply welcome"), "Alice <- ", "welcome"));
            assertTrue(has(server.run("Alice: /msg Alice me"), "Alice <- ", "You cannot message yourself."));
            // A tab alone counts as an empty message.
            assertTrue(has(server.run("Alice: /msg Bob \t"), "Alice <- ", "Your message is empty."));
            // 257 characters is over the private message limit.
            assertTrue(has(server.run("Alice: /msg Bob " + "x".repeat(257)), "Alice <- ", "Your message is too long."));
            // The backslashes escape < in the serialized MiniMessage reply.
            assertTrue(has(server.run("Alice: /msg Bob"), "Alice <- ", "Usage: /msg \\<player> \\<message>"));
            assertTrue(has(server.run("Alice: /msg Zed hi"), "Alice <- ", "That player is not online."));
            server.run("Bob: /msgtoggle");
            assertTrue(has(server.run("Alice: /msg Bob hi"), "Alice <- ", "That player is not accepting private messages."));
            // Carol, as op, still reaches Bob while his private messages are off.
            assertTrue(has(server.run("Carol: /msg Bob staff only"), "Bob <- ", "staff only"));
            server.run("Bob: /msgtoggle", "Bob: /ignore Alice");
            assertTrue(has(server.run("Alice: /msg Bob hi"), "Alice <- ", "That player is ignoring you."));
            // Ignoring does not stop Carol either.
            assertTrue(has(server.run("Carol: /msg Bob still here"), "Bob <- ", "still here"));
            server.run("quit Carol");
            // Bob's reply target is now Carol, who has quit, so he has nobody to reply to.
            assertTrue(has(server.run("Bob: /reply anyone"), "Bob <- ", "You have nobody to reply to."));
            // Private messages need a player sender, so the console is refused.
            assertTrue(server.run("console: /msg Bob hi").contains("console <- ⏵ DuskChat | Only players can use this command."));
        }
    }

    @Test
    void ignoreTogglesAndCounts() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Alice", "join Bob");
            assertTrue(has(server.run("Bob: /ignore"), "Bob <- ", "Usage: /ignore \\<player|list>"));
            assertTrue(has(server.run("Bob: /ignore Alice"), "Bob <- ", "You are now ignoring Alice."));
            assertTrue(has(server.run("Bob: /ignore list"), "Bob <- ", "You are ignoring 1 player(s)."));
            // Running /ignore on the same name again reverses it.
            assertTrue(has(server.run("Bob: /ignore Alice"), "Bob <- ", "You are no longer ignoring Alice."));
            assertTrue(has(server.run("Bob: /ignore list"), "Bob <- ", "You are ignoring 0 player(s)."));
        }
    }

    @Test
    void togglesAnswerTheirStateAndSound() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Carol op");
            List<String> messages = server.run("Carol: /msgtoggle");
            // Each toggle plays its own sound at its own volume and pitch.
            assertTrue(messages.contains("Carol sound UI_BUTTON_CLICK 0.8 1.2"));
            assertTrue(has(messages, "Carol <- ", "Private messages are now disabled."));
            assertTrue(has(server.run("Carol: /chattoggle"), "Carol <- ", "Public chat is now hidden."));
            List<String> spy = server.run("Carol: /spy");
            assertTrue(spy.contains("Carol sound BLOCK_NOTE_BLOCK_HAT 0.8 1.4"));
            assertTrue(has(spy, "Carol <- ", "Spy mode is now enabled."));
            // The second /msgtoggle turns private messages back on.
            assertTrue(has(server.run("Carol: /msgtoggle"), "Carol <- ", "Private messages are now enabled."));
        }
    }

    @Test
    void staffChatReachesStaffOnlyAndItsModeIsChecked() throws Exception {
        // A cooldown of 0 keeps Carol's consecutive lines from being refused.
        try (StandIn server = new StandIn(folder, "chat:\n  cooldown-seconds: 0\n")) {
            server.run("join Alice", "join Carol op");
            // With words after it, /staffchat sends that one line to staff only.
            List<String> direct = server.run("Carol: /staffchat meeting now");
            assertTrue(has(direct, "Carol <- ", "<#9863E7>Staff </#9863E7><dark_gray>| </dark_gray><white>Carol </white><dark_gray>» </dark_gray><white>meeting now"));
            assertFalse(has(direct, "Alice <- ", "meeting"));
            assertTrue(has(server.run("Alice: /staffchat hi"), "Alice <- ", "do not have permission"));
            // Without words, /staffchat toggles a mode in which plain chat goes to staff.
            List<String> mode = server.run("Carol: /staffchat");
            assertTrue(mode.contains("Carol sound BLOCK_NOTE_BLOCK_BELL 0.8 1.4"));
            assertTrue(has(mode, "Carol <- ", "Staff chat mode is now enabled."));
            List<String> staffLine = server.run("Carol: secret plans");
            assertTrue(has(staffLine, "Carol <- ", "Staff"));
            assertFalse(has(staffLine, "Alice <- ", "secret"));
            // Carol rejoins without op. Her staff chat mode is loaded back, so until retries until
            // that load shows.
            server.run("quit Carol", "join Carol");
            // Her plain line is refused for lack of permission instead of going to staff.
            assertTrue(has(server.until("You do not have permission to use staff chat.", "Carol: line"), "Carol <- ", "permission to use staff chat"));
            // After the refusal her lines reach public chat again.
            assertTrue(has(server.run("Carol: public again"), "Alice <- ", "public again"));
        }
    }

    @Test
    void chatClearSparesExemptPlayers() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Alice", "join Carol op");
            List<String> out = server.run("Carol: /chatclear");
            // Alice gets one message of 100 escaped line breaks; Carol, as op, gets none.
            assertTrue(out.contains("Alice <- " + "\\n".repeat(100)));
            assertFalse(has(out, "Carol <- \\n", ""));
            assertTrue(out.contains("Carol sound ENTITY_EXPERIENCE_ORB_PICKUP 0.8 1.2"));
            assertTrue(has(out, "Carol <- ", "Chat cleared."));
        }
    }

    @Test
    void adminCommandReloadsValidatesAndInforms() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Alice", "join Carol op");
            assertTrue(server.run("console: /duskchat").contains("console <- ⏵ DuskChat | Usage: /duskchat <reload|validate|info>"));
            // users=2 counts Alice and Carol.
            assertTrue(server.run("console: /duskchat info").contains("console <- ⏵ DuskChat | DuskChat 1.0.0 | users=2 | muted=false"));
            assertTrue(server.run("console: /duskchat nonsense").contains("console <- ⏵ DuskChat | Unknown sub-command. Use /duskchat <reload|validate|info>."));
            // The shipped config validates with 0 warnings.
            assertTrue(has(server.run("console: /duskchat validate"), "console <- ", "with 0 warning(s)"));
            assertTrue(has(server.run("Alice: /duskchat info"), "Alice <- ", "do not have permission"));
            assertTrue(has(server.run("Carol: /duskchat info"), "Carol <- ", "users=2"));
            Path config = folder.resolve("plugins/DuskChat/config.yml");
            Path messages = folder.resolve("plugins/DuskChat/messages.yml");
            // SOMETIMES is not a length action, and validate below reports it as 1 warning. In the
            // default format the name turns yellow and says replaces ».
            Files.writeString(config, Files.readString(config).replace("length-action: REJECT", "length-action: SOMETIMES")
                    .replace("&f%player_name% &8»", "&e%player_name% says"));
            // Changes the reload reply and deletes the unknown entry from messages.yml.
            Files.writeString(messages, Files.readString(messages).replace("Configuration and messages reloaded.", "Reloaded it all.")
                    .replaceFirst("  unknown: .*\n", ""));
            // The reload reply already comes from the edited file.
            assertTrue(server.run("console: /duskchat reload").contains("console <- ⏵ DuskChat | Reloaded it all."));
            assertTrue(has(server.run("console: /duskchat validate"), "console <- ", "with 1 warning(s)"));
            // With its entry gone, the unknown reply still appears, so a missing message falls
            // back to a default text.
            assertTrue(has(server.run("console: /duskchat nonsense"), "console <- ", "Unknown sub-command."));
            // Chat after the reload uses the edited format.
            assertTrue(has(server.run("Alice: after reload"), "Carol <- <yellow>", " says </yellow><white>after reload"));
        }
    }

    @Test
    void tabCompletesNamesAndSubCommands() throws Exception {
        try (StandIn server = new StandIn(folder, null)) {
            server.run("join Alice", "join Albert", "join Bob");
            // Completion ignores case and lists matches in join order.
            assertTrue(server.run("tab Bob: /msg al").contains("Bob <-tab Alice, Albert"));
            // The sender's own name is offered too.
            assertTrue(server.run("tab Bob: /ignore B").contains("Bob <-tab Bob"));
            // A trailing space completes the sub-commands.
            assertTrue(server.run("tab console: /duskchat ").contains("console <-tab reload, validate, info"));
        }
    }
}
