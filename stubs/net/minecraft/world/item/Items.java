/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the items of the stand-in world, by id,
 * for /give.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.ToolActions;

public final class Items {
    /**
     * Item ids are indexes into this list in the order the fields are declared, so air is 0, where
     * Minecraft takes them from its item registry.
     */
    public static final List<Item> ALL = new ArrayList<>();
    public static final Item f_41852_ = add(new Item("minecraft:air", 0));
    public static final Item STONE = add(new BlockItem("minecraft:stone", Blocks.STONE));
    public static final Item DIRT = add(new BlockItem("minecraft:dirt", Blocks.DIRT));
    public static final Item WOODEN_PICKAXE = add(new Item.Digger("minecraft:wooden_pickaxe", 59,
            BlockTags.MINEABLE_WITH_PICKAXE, 2f, ToolActions.PICKAXE_DIG));
    public static final Item DIAMOND_PICKAXE = add(new Item.Digger("minecraft:diamond_pickaxe", 1561,
            BlockTags.MINEABLE_WITH_PICKAXE, 8f, ToolActions.PICKAXE_DIG));
    public static final Item DIAMOND_SHOVEL = add(new Item.Digger("minecraft:diamond_shovel", 1561,
            BlockTags.MINEABLE_WITH_SHOVEL, 8f, ToolActions.SHOVEL_DIG));
    public static final Item SNOWBALL = add(new SnowballItem("minecraft:snowball"));
    public static final Item BOW = add(new ProjectileWeaponItem("minecraft:bow"));

    private Items() {
    }

    private static Item add(Item item) {
        ALL.add(item);
        return item;
    }

    public static Item byId(String id) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        return ALL.stream().filter(i -> i.id.equals(full)).findFirst().orElse(null);
    }
}
