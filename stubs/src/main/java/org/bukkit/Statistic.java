// Stand-in for Bukkit's Statistic: the statistics DuskChat reads.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE, PLAYER_KILLS, DEATHS
}
