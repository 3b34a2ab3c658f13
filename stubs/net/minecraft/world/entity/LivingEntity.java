/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a living entity: health and death,
 * damage through Forge's LivingAttack, LivingHurt, LivingDamage and LivingDeath events, falls
 * through LivingFall, effects, attributes, held items, and walking physics.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    /** Movement input: strafe, forward, and the jump key. */
    public float f_20900_;
    public float f_20902_;
    public boolean f_20899_;

    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float lastHurt;
    private int deathTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp = -1000;
    private int lastHurtMobTimestamp = -1000;
    protected final ItemStack[] hands = {ItemStack.f_41583_, ItemStack.f_41583_};

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    // -------- attributes and effects --------

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute,
                a -> new AttributeInstance(a, m_6095_().attributes().getOrDefault(a, a.defaultValue())));
    }

    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); }

    public boolean m_7292_(MobEffectInstance effect) {
        // Here the new instance always replaces the old one, even a stronger one. Minecraft keeps
        // the stronger or longer effect and posts Forge's effect events.
        MobEffectInstance was = effects.put(effect.m_19544_(), effect);
        MobEffect kind = effect.m_19544_();
        if (kind.attribute() != null) {
            AttributeInstance attr = m_21051_(kind.attribute());
            attr.m_22120_(kind.modifierId());
            attr.m_22125_(new AttributeModifier(kind.modifierId(), kind.id(),
                    kind.perLevel() * (effect.m_19564_() + 1), kind.operation()));
        }
        return was == null || was.m_19564_() <= effect.m_19564_();
    }

    public MobEffectInstance effect(MobEffect kind) { return effects.get(kind); }

    /** The client's copy takes the server entity's effects and attributes, as Minecraft syncs them. */
    public void mirrorEffectsAndAttributes(LivingEntity from) {
        effects.clear();
        from.effects.forEach((kind, e) -> effects.put(kind, new MobEffectInstance(kind, e.m_19557_(), e.m_19564_())));
        from.attributes.forEach((kind, value) -> attributes.put(kind, value.copy()));
    }

    private void tickEffects() {
        for (MobEffectInstance effect : new ArrayList<>(effects.values())) {
            MobEffect kind = effect.m_19544_();
            // Regeneration is the only effect acting each tick here. Poison does no damage, unlike
            // in Minecraft.
            if (kind == MobEffects.f_19605_ && f_19797_ % Math.max(1, 50 >> effect.m_19564_()) == 0 && health < m_21233_()) {
                heal(1f);
            }
            if (!effect.tick()) {
                effects.remove(kind);
                if (kind.attribute() != null) m_21051_(kind.attribute()).m_22120_(kind.modifierId());
            }
        }
    }

    // -------- health and damage --------

    public float m_21223_() { return health; }

    public void m_21153_(float value) { health = Math.max(0f, Math.min(value, m_21233_())); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public void heal(float amount) {
        // Forge's LivingHealEvent is not posted here, so listeners cannot change or cancel
        // healing.
        if (health > 0) m_21153_(health + amount);
    }

    public boolean m_21224_() { return health <= 0f; }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0f; }

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_213877_() || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source))) return false;
        float dealt = amount;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            f_19802_ = 20;
            f_20916_ = 10;
        }
        lastHurt = amount;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, dealt);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        dealt = hurt.getAmount();
        MobEffectInstance resistance = effects.get(MobEffects.f_19606_);
        if (resistance != null) dealt *= Math.max(0f, 1f - 0.2f * (resistance.m_19564_() + 1));
        // Armour here is a flat min(20, armor)/25 cut, so 10 armour turns 5 into 3. It ignores
        // toughness, absorption and damage types that bypass armour, such as falls, all of which
        // Minecraft applies.
        dealt *= 1f - (float) Math.min(20.0, m_21133_(Attributes.f_22284_)) / 25f;
        LivingDamageEvent damage = new LivingDamageEvent(this, dealt);
        if (MinecraftForge.EVENT_BUS.post(damage)) return false;
        if (damage.getAmount() > 0) m_21153_(health - damage.getAmount());
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
            attacker.lastHurtMobTimestamp = attacker.f_19797_;
        }
        if (m_21224_()) die(source);
        return true;
    }

    /** die: Forge's LivingDeathEvent. */
    public void die(DamageSource source) {
        MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
    }

    @Override
    protected void landed(float distance) {
        LivingFallEvent fall = new LivingFallEvent(this, distance, 1f);
        if (MinecraftForge.EVENT_BUS.post(fall)) return;
        MobEffectInstance jump = effects.get(MobEffects.f_19603_);
        int damage = (int) Math.ceil((fall.getDistance() - 3f - (jump == null ? 0 : jump.m_19564_() + 1)) * fall.getDamageMultiplier());
        if (damage > 0) m_6469_(m_269291_().fall(), damage);
    }

    public LivingEntity m_21188_() { return lastHurtByMob; }

    public int m_21213_() { return lastHurtByMobTimestamp; }

    public int m_21215_() { return lastHurtMobTimestamp; }

    /** knockback */
    public void m_147240_(double strength, double x, double z) {
        // Forge's LivingKnockBackEvent is not posted here.
        strength *= 1.0 - m_21133_(Attributes.f_22278_);
        if (strength <= 0) return;
        f_19812_ = true;
        Vec3 v = m_20184_();
        Vec3 away = new Vec3(x, 0, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2 - away.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2 + strength) : v.f_82480_,
                v.f_82481_ / 2 - away.f_82481_);
    }

    // -------- items and body --------

    public ItemStack m_21120_(InteractionHand hand) { return hands[hand.ordinal()]; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }

    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    public InteractionHand m_7655_() { return InteractionHand.MAIN_HAND; }

    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public float m_6134_() { return 1f; }

    public boolean m_21255_() { return false; }

    public boolean m_6147_() { return false; }

    public boolean m_5803_() { return false; }

    public boolean m_6040_() { return false; }

    @Override
    public void m_5616_(float yaw) { f_20885_ = yaw; }

    // -------- ticking --------

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_()) {
            if (++deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) m_146870_();
            return;
        }
        tickEffects();
        travel();
        f_20883_ = m_146908_();
    }

    /** Walking and falling, as a living entity moves each tick. */
    protected void travel() {
        // Here ground friction is always 0.546 (0.6 × 0.91), whatever the block. There is no
        // swimming, lava or climbing movement as in Minecraft.
        double friction = m_20096_() ? 0.546 : 0.91;
        Vec3 v = m_20184_();
        if (f_20899_ && m_20096_()) {
            MobEffectInstance jump = effects.get(MobEffects.f_19603_);
            v = new Vec3(v.f_82479_, 0.42 + (jump == null ? 0 : 0.1 * (jump.m_19564_() + 1)), v.f_82481_);
        }
        if (f_20900_ != 0 || f_20902_ != 0) {
            double speed = m_20096_() ? m_21133_(Attributes.f_22279_) * (0.21600002 / (friction * friction * friction)) : 0.02;
            Vec3 input = new Vec3(f_20900_, 0, f_20902_).m_82541_().m_82490_(speed);
            double yaw = Math.toRadians(m_146908_());
            v = v.m_82520_(input.f_82479_ * Math.cos(yaw) - input.f_82481_ * Math.sin(yaw), 0,
                    input.f_82481_ * Math.cos(yaw) + input.f_82479_ * Math.sin(yaw));
        }
        m_6478_(MoverType.SELF, v);
        v = m_20184_();
        m_20334_(v.f_82479_ * friction, m_20068_() ? v.f_82480_ * 0.98 : (v.f_82480_ - 0.08) * 0.98, v.f_82481_ * friction);
        f_267362_.m_267566_((float) Math.min(1.0, m_20184_().m_165925_() * 16), 0.4f);
    }
}
