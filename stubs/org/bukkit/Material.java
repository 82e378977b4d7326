// Stand-in for the Minecraft server's API (org.bukkit): only the members BrinoLia calls, doing their work in memory.
package org.bukkit;

/** The blocks and items BrinoLia uses, with their Minecraft 1.8 numeric ids. */
public enum Material {
    AIR(0), STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), WOOD(5), BEDROCK(7), SAND(12), LOG(17),
    LAPIS_BLOCK(22), SANDSTONE(24), WOOL(35), GOLD_BLOCK(41), IRON_BLOCK(42), BRICK(45),
    MOSSY_COBBLESTONE(48), OBSIDIAN(49), DIAMOND_BLOCK(57), SNOW_BLOCK(80), CLAY(82), NETHERRACK(87),
    GLOWSTONE(89), SMOOTH_BRICK(98), NETHER_BRICK(112), ENDER_STONE(121), EMERALD_BLOCK(133),
    REDSTONE_BLOCK(152), QUARTZ_BLOCK(155), STAINED_CLAY(159), LOG_2(162), PRISMARINE(168),
    HARD_CLAY(172), COAL_BLOCK(173), PAPER(339), BOOK(340), BLAZE_ROD(369);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The material with this id, or null where there is none. */
    public static Material getMaterial(int id) {
        for (Material m : values()) {
            if (m.id == id) return m;
        }
        return null;
    }
}
