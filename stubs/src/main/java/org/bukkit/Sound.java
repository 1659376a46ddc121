// Stand-in for Bukkit's Sound: the sounds DuskChat's defaults name; any other name plays as a sound key.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING, BLOCK_AMETHYST_BLOCK_CHIME, BLOCK_NOTE_BLOCK_HAT, UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_BELL, ENTITY_EXPERIENCE_ORB_PICKUP
}
