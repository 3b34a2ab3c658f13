/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a player: profile, inventory and menu,
 * abilities, attack strength, hunger's exhaustion, the player's sizes by pose and its pose each tick,
 * and Forge's PlayerTickEvent around each tick.
 */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu f_36095_ = new InventoryMenu(inventory);
    public AbstractContainerMenu f_36096_ = f_36095_;
    private int attackStrengthTicker;
    public float exhaustion;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        setUUID(profile.getId());
    }

    public GameProfile m_36316_() { return profile; }

    public Inventory m_150109_() { return inventory; }

    @Override
    public Component m_5446_() { return Component.m_237113_(profile.getName()); }

    public Abilities m_150110_() { return abilities; }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : super.m_21120_(hand);
    }

    public abstract boolean m_7500_();

    public void m_6885_() {
    }

    public void m_36399_(float amount) {
        // Minecraft adds this to the food data only on the server and caps it at 40; this adds on
        // either side with no cap.
        if (!abilities.f_35934_) exhaustion += amount;
    }

    /** getAttackStrengthScale: the swing recharges over five ticks. */
    public float m_36403_(float partial) {
        // Minecraft divides by 20 over the attack-speed attribute instead, so a held weapon
        // changes the recharge; here it never changes.
        return Math.min(1f, Math.max(0f, (attackStrengthTicker + partial) / 5f));
    }

    public void m_36334_() { attackStrengthTicker = 0; }

    @Override
    protected EntityDimensions dimensionsFor(Pose pose) {
        return switch (pose) {
            case CROUCHING -> EntityDimensions.m_20395_(0.6f, 1.5f);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6f, 0.6f);
            case SLEEPING, DYING -> EntityDimensions.m_20395_(0.2f, 0.2f);
            default -> EntityDimensions.m_20395_(0.6f, 1.8f);
        };
    }

    @Override
    protected float eyeFor(Pose pose, EntityDimensions size) {
        return switch (pose) {
            case CROUCHING -> 1.27f;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4f;
            case STANDING -> 1.62f;
            default -> size.f_20378_ * 0.85f;
        };
    }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        attackStrengthTicker++;
        super.m_8119_();
        // updatePlayerPose: crouching while sneaking, else standing (the host has no swimming, gliding or sleeping).
        Pose pose = m_6144_() ? Pose.CROUCHING : Pose.STANDING;
        if (m_20089_() != pose) m_20124_(pose);
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /**
     * Defines no synced data, unlike Minecraft's player.
     */
    @Override
    protected void m_8097_() {
    }
}
