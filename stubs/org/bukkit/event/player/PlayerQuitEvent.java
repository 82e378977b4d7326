// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * No quit message here, unlike Bukkit's.
     */
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
