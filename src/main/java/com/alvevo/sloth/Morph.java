/*
 * Turns a player into a body taken from a living entity and takes it off again. become records the
 * body's shape and traits in a compound tag in the player's persistent data, then wear sets one
 * fixed-id modifier per attribute from the vessel's values. clear removes the tag and all five
 * modifiers. The getters read the tag back for other code. Both become and clear end with m_6210_
 * on the player and SlothNetwork.sendMorph, so every change is followed by the same two calls.
 */
package com.alvevo.sloth;

import java.util.UUID;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.player.Player;

/**
 * Wear what you cut down.
 *
 * <p>The worn body is stored on the player as its type, width, height, eye height
 * and whether it is fireproof, breathes underwater and flies. Its health, speed,
 * armour, knockback resistance and damage are lent through attribute modifiers.</p>
 */
public final class Morph {
  private Morph() {}

  /**
   * Key in the player's persistent data; its presence alone is what is tests.
   */
  private static final String TAG = "SlothMorph";
  private static final String TYPE = "Type";
  private static final String WIDTH = "Width";
  private static final String HEIGHT = "Height";
  private static final String EYE = "Eye";
  private static final String FIRE = "Fire";
  private static final String WATER = "Water";
  private static final String FLIES = "Flies";

  // One fixed UUID per kind of borrowing, so wearing again replaces the same modifier
  // instead of stacking a second "Vessel" beside the first.
  private static final UUID VESSEL_HEALTH = UUID.fromString("5c6a90a3-1f7b-4a2e-9f34-2b9f0a1e77c1");
  private static final UUID VESSEL_SPEED = UUID.fromString("1d0e5b47-6a3c-4e28-9d51-8e4a7c2b0f93");
  private static final UUID VESSEL_ARMOUR = UUID.fromString("a3f21c88-4b7e-4d16-bb90-6c5e2a9f4d07");
  private static final UUID VESSEL_DAMAGE = UUID.fromString("7b64d9e2-0c85-4a3f-9e17-3d8b6f1a5c24");
  private static final UUID VESSEL_KNOCKBACK = UUID.fromString("e5c718a6-9d24-4b03-8f7a-1c6e0b9d3527");

  /** Borrow the vessel's movement: speed relative to a typical mob, so 1.0 means no change. */
  private static final double TYPICAL_MOB_SPEED = 0.25;
  /**
   * Bounds on the speed factor, so the speed modifier stays between −0.3 and +0.35.
   */
  private static final double SLOWEST = 0.7;
  private static final double FASTEST = 1.35;
  /** The most damage any one borrowed vessel will lend. */
  private static final double MOST_BORROWED_DAMAGE = 6.0;

  /** Put {@code bearer} into {@code vessel}'s skin, first taking off any body already worn. */
  public static void become(ServerPlayer bearer, LivingEntity vessel) {
    // Old modifiers need no separate stripping here, because set removes each fixed id before
    // adding a new one.
    if (is(bearer)) Powers.unwear(bearer);

    CompoundTag tag = new CompoundTag();
    // Only the type id string is kept, and typeOf parses it back.
    tag.m_128359_(TYPE, EntityType.m_20613_(vessel.m_6095_()).toString());
    tag.m_128350_(WIDTH, vessel.m_20205_());
    tag.m_128350_(HEIGHT, vessel.m_20206_());
    tag.m_128350_(EYE, vessel.m_20192_());
    tag.m_128379_(FIRE, vessel.m_5825_());
    tag.m_128379_(WATER, vessel.m_6040_());
    // The flying flag is worked out once, when the body is put on, so flies can answer without the
    // entity.
    tag.m_128379_(FLIES, Powers.flies(vessel.m_6095_()) || vessel instanceof FlyingMob || vessel instanceof FlyingAnimal);
    // is reports true from this point on.
    bearer.getPersistentData().m_128365_(TAG, tag);

    // Apply the vessel's attributes, which also heals to the new maximum.
    wear(bearer, vessel);
    bearer.m_6210_();
    SlothNetwork.sendMorph(bearer);
  }

  /** Lay the borrowed body down. */
  public static void clear(ServerPlayer bearer) {
    if (!bearer.getPersistentData().m_128441_(TAG)) return;
    Powers.unwear(bearer);
    bearer.getPersistentData().m_128473_(TAG);
    // Every id is stripped from all five attributes, because strip is not told which attribute
    // each id was used on.
    for (UUID id : new UUID[] { VESSEL_HEALTH, VESSEL_SPEED, VESSEL_ARMOUR, VESSEL_DAMAGE, VESSEL_KNOCKBACK }) {
      strip(bearer, id);
    }
    // Clamp health to the restored maximum.
    bearer.m_21153_(Math.min(bearer.m_21223_(), bearer.m_21233_()));
    bearer.m_6210_();
    SlothNetwork.sendMorph(bearer);
  }

  /** Remove this modifier id from every attribute a vessel may touch. */
  private static void strip(Player bearer, UUID id) {
    for (Attribute a : new Attribute[] {
        Attributes.f_22276_, Attributes.f_22279_, Attributes.f_22284_,
        Attributes.f_22281_, Attributes.f_22278_ }) {
      AttributeInstance attr = bearer.m_21051_(a);
      if (attr != null) attr.m_22120_(id);
    }
  }

  /**
   * Health is the vessel's value minus the bearer's base, so 40 against 20 adds 20 and 10 against
   * 20 adds −10. Damage is the vessel's surplus kept within 0 to 6: a vessel at 7 against a base
   * of 1 lends 6, and one at 0.5 lends 0.
   */
  private static void wear(ServerPlayer bearer, LivingEntity vessel) {
    // Health: bring the maximum to the vessel's, measured against your own base.
    set(bearer, Attributes.f_22276_, VESSEL_HEALTH,
        vessel.m_21233_() - base(bearer, Attributes.f_22276_), AttributeModifier.Operation.ADDITION);

    // Speed: compare the vessel to an ordinary mob rather than to you, and clamp it.
    double speed = value(vessel, Attributes.f_22279_, TYPICAL_MOB_SPEED);
    // A vessel speed of 0.3 gives factor 1.2, a +0.2 MULTIPLY_BASE; 0.1 gives 0.4, which is
    // clamped to 0.7, a −0.3.
    double factor = Math.max(SLOWEST, Math.min(FASTEST, speed / TYPICAL_MOB_SPEED));
    set(bearer, Attributes.f_22279_, VESSEL_SPEED,
        factor - 1.0, AttributeModifier.Operation.MULTIPLY_BASE);

    // Armour and knockback resistance are lent at the vessel's full value.
    set(bearer, Attributes.f_22284_, VESSEL_ARMOUR,
        value(vessel, Attributes.f_22284_, 0), AttributeModifier.Operation.ADDITION);
    set(bearer, Attributes.f_22278_, VESSEL_KNOCKBACK,
        value(vessel, Attributes.f_22278_, 0), AttributeModifier.Operation.ADDITION);

    // Damage is lent as its surplus over your own base, and capped.
    double damage = value(vessel, Attributes.f_22281_, 0)
        - base(bearer, Attributes.f_22281_);
    set(bearer, Attributes.f_22281_, VESSEL_DAMAGE,
        Math.max(0, Math.min(MOST_BORROWED_DAMAGE, damage)), AttributeModifier.Operation.ADDITION);

    bearer.m_21153_(bearer.m_21233_());
  }

  /**
   * Removing by id first makes repeat calls replace rather than stack, and a zero amount leaves no
   * modifier at all. An attribute the player lacks is skipped.
   */
  private static void set(Player bearer, Attribute a, UUID id, double amount,
      AttributeModifier.Operation op) {
    AttributeInstance attr = bearer.m_21051_(a);
    if (attr == null) return;
    attr.m_22120_(id);
    if (amount == 0) return;
    attr.m_22125_(new AttributeModifier(id, "Vessel", amount, op));
  }

  /**
   * A missing attribute reads as 0, which leaves the vessel's whole value as the health or damage
   * amount.
   */
  private static double base(Player bearer, Attribute a) {
    AttributeInstance attr = bearer.m_21051_(a);
    return attr == null ? 0 : attr.m_22115_();
  }

  /**
   * Each caller picks its fallback: 0.25 for speed, so the factor is 1 and nothing changes, and 0
   * for armour, knockback and damage, so nothing is lent.
   */
  private static double value(LivingEntity vessel, Attribute a, double fallback) {
    AttributeInstance attr = vessel.m_21051_(a);
    return attr == null ? fallback : attr.m_22135_();
  }

  public static boolean is(Player bearer) {
    return bearer.getPersistentData().m_128441_(TAG);
  }

  public static net.minecraft.world.entity.EntityType<?> typeOf(Player bearer) {
    if (!is(bearer)) return null;
    ResourceLocation id = ResourceLocation.m_135820_(bearer.getPersistentData().m_128469_(TAG).m_128461_(TYPE));
    // A null parse result and an empty type lookup both end in null.
    return id == null ? null : EntityType.m_20632_(id.toString()).orElse(null);
  }

  public static String typeIdOf(Player bearer) {
    // Returns an empty string when no body is worn, unlike typeOf's null.
    return is(bearer) ? bearer.getPersistentData().m_128469_(TAG).m_128461_(TYPE) : "";
  }

  public static float widthOf(Player bearer) { return bearer.getPersistentData().m_128469_(TAG).m_128457_(WIDTH); }
  public static float heightOf(Player bearer) { return bearer.getPersistentData().m_128469_(TAG).m_128457_(HEIGHT); }
  public static float eyeOf(Player bearer) { return bearer.getPersistentData().m_128469_(TAG).m_128457_(EYE); }

  /** Whether the worn body is immune to fire. */
  public static boolean fireproof(Player bearer) {
    return is(bearer) && bearer.getPersistentData().m_128469_(TAG).m_128471_(FIRE);
  }

  /**
   * Whether the worn body flies. Uses the stored flag, or the entity type when the
   * flag is missing.
   */
  public static boolean flies(Player bearer) {
    if (!is(bearer)) return false;
    CompoundTag tag = bearer.getPersistentData().m_128469_(TAG);
    // Tags without the Flies key fall back to Powers.flies on the parsed type, which may be null.
    return tag.m_128441_(FLIES) ? tag.m_128471_(FLIES) : Powers.flies(typeOf(bearer));
  }

  /** Client hook for a player's worn shape; {@code null} means no override. */
  public static Function<Player, float[]> clientShape = p -> null;

  /** Whether the worn body breathes underwater. */
  public static boolean gilled(Player bearer) {
    return is(bearer) && bearer.getPersistentData().m_128469_(TAG).m_128471_(WATER);
  }
}
