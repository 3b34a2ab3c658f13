/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the effects the mod and /effect use.
 */
package net.minecraft.world.effect;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("minecraft:slowness", Attributes.f_22279_, -0.15, Operation.MULTIPLY_TOTAL);
    /**
     * Mining fatigue changes no attribute here, unlike Minecraft, where each level lowers attack
     * speed.
     */
    public static final MobEffect f_19599_ = new MobEffect("minecraft:mining_fatigue", null, 0, null);
    public static final MobEffect f_19603_ = new MobEffect("minecraft:jump_boost", null, 0, null);
    public static final MobEffect f_19605_ = new MobEffect("minecraft:regeneration", null, 0, null);
    public static final MobEffect f_19606_ = new MobEffect("minecraft:resistance", null, 0, null);
    public static final MobEffect f_19610_ = new MobEffect("minecraft:blindness", null, 0, null);
    public static final MobEffect f_19611_ = new MobEffect("minecraft:night_vision", null, 0, null);
    public static final MobEffect f_19613_ = new MobEffect("minecraft:weakness", Attributes.f_22281_, -4, Operation.ADDITION);
    public static final MobEffect f_19614_ = new MobEffect("minecraft:poison", null, 0, null);
    public static final MobEffect f_19593_ = new MobEffect("minecraft:dolphins_grace", null, 0, null);
    public static final List<MobEffect> ALL = List.of(f_19597_, f_19599_, f_19603_, f_19605_, f_19606_, f_19610_,
            f_19611_, f_19613_, f_19614_, f_19593_);

    private MobEffects() {
    }
}
