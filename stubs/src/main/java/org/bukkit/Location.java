// Stand-in for Bukkit's Location: the stand-in world has no coordinates, so a location only names where a sound plays.
package org.bukkit;

public final class Location {
}
