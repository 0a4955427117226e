// Stand-in for the Bukkit server API, not the real API: only the members this project calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** The blocks this project names, the ground of the stand-in world, air, light and a few items. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, LIGHT, BEDROCK, STONE, DIRT, GRASS_BLOCK, SMOOTH_STONE,
    WHITE_CONCRETE, ORANGE_CONCRETE, MAGENTA_CONCRETE, LIGHT_BLUE_CONCRETE, YELLOW_CONCRETE, LIME_CONCRETE,
    PINK_CONCRETE, GRAY_CONCRETE, LIGHT_GRAY_CONCRETE, CYAN_CONCRETE, PURPLE_CONCRETE, BLUE_CONCRETE,
    BROWN_CONCRETE, GREEN_CONCRETE, RED_CONCRETE, BLACK_CONCRETE,
    WHITE_WOOL, ORANGE_WOOL, MAGENTA_WOOL, LIGHT_BLUE_WOOL, YELLOW_WOOL, LIME_WOOL,
    PINK_WOOL, GRAY_WOOL, LIGHT_GRAY_WOOL, CYAN_WOOL, PURPLE_WOOL, BLUE_WOOL,
    BROWN_WOOL, GREEN_WOOL, RED_WOOL, BLACK_WOOL,
    WHITE_TERRACOTTA, ORANGE_TERRACOTTA, MAGENTA_TERRACOTTA, LIGHT_BLUE_TERRACOTTA, YELLOW_TERRACOTTA, LIME_TERRACOTTA,
    PINK_TERRACOTTA, GRAY_TERRACOTTA, LIGHT_GRAY_TERRACOTTA, CYAN_TERRACOTTA, PURPLE_TERRACOTTA, BLUE_TERRACOTTA,
    BROWN_TERRACOTTA, GREEN_TERRACOTTA, RED_TERRACOTTA, BLACK_TERRACOTTA,
    TERRACOTTA, SNOW_BLOCK, QUARTZ_BLOCK, SMOOTH_QUARTZ, IRON_BLOCK, PACKED_ICE, BLUE_ICE, LAPIS_BLOCK,
    GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, REDSTONE_BLOCK, COAL_BLOCK, OBSIDIAN, SEA_LANTERN, GLOWSTONE,
    SHROOMLIGHT, PRISMARINE_BRICKS, DARK_PRISMARINE, NETHER_BRICKS,
    DIAMOND(false), STICK(false);

    private final boolean block;

    Material() { this(true); }

    Material(boolean block) { this.block = block; }

    public boolean isBlock() { return block; }

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public BlockData createBlockData() { return Bukkit.createBlockData(this); }

    /** Takes "Stone", "stone", "minecraft:stone" and "grass block"; null when no material has that name. */
    public static Material matchMaterial(String name) {
        // Trims and upper-cases before dropping the prefix, so " stone" and "MINECRAFT:stone"
        // match here; Bukkit does neither and gives null for both, and it throws
        // IllegalArgumentException on null where this throws NullPointerException.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        n = n.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
