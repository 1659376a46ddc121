// Stand-in for Bukkit's Material: a few item types for the console's give line.
package org.bukkit;

public enum Material {
    AIR, DIAMOND, DIAMOND_SWORD, STONE, BREAD;

    public boolean isAir() {
        return this == AIR;
    }
}
