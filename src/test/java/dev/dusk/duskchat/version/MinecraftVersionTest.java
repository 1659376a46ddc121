/*
 * Checks that MinecraftVersion.parse accepts two- or three-part release numbers and throws
 * IllegalArgumentException for anything else, null included.
 */
package dev.dusk.duskchat.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MinecraftVersionTest {
    @Test
    void parsesReleasesAndRefusesOtherText() {
        assertEquals("1.21.4", MinecraftVersion.parse("1.21.4").toString());
        assertEquals("1.21", MinecraftVersion.parse("1.21").toString());
        // The failing text is passed as the message, so a report names the case that did not
        // throw.
        for (String bad : new String[] {"", "1", "1.21-pre1", "1.21.4.1", "git-Paper-123", "a.b"}) {
            assertThrows(IllegalArgumentException.class, () -> MinecraftVersion.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> MinecraftVersion.parse(null));
    }
}
