/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a stack lying in the world; it falls, and
 * a player who touches it after the pick-up delay takes it.
 */
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack item;
    private int pickupDelay = 10;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.f_20461_, level);
        this.item = item;
        m_6034_(x, y, z);
    }

    public ItemStack m_32055_() { return item; }

    public void m_32010_(int ticks) { pickupDelay = ticks; }

    /** playerTouch */
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0) return;
        if (player.m_150109_().m_36054_(item)) m_146870_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0) pickupDelay--;
        m_20334_(m_20184_().f_82479_ * 0.98, (m_20184_().f_82480_ - 0.04) * 0.98, m_20184_().f_82481_ * 0.98);
        m_6478_(MoverType.SELF, m_20184_());
        for (Player p : m_9236_().m_6907_()) {
            if (p.m_6084_() && p.m_20191_().m_82400_(1).m_82381_(m_20191_())) m_6123_(p);
        }
    }

    /** isPickable: as in Minecraft, a lying stack is neither picked by the look nor in a block's way. */
    @Override
    public boolean m_6087_() { return false; }

    @Override
    protected void m_8097_() {
    }
}
