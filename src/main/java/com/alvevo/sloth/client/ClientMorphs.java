/*
 * Mirrors which player wears which other form, as an entity type plus a hitbox and eye height,
 * from server messages. accept stores or removes the shape and then refreshes that player's
 * dimensions if the player is loaded. shapeOf hands the sizes to the dimension code as a fresh
 * array.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Which player is wearing which other form, mirrored from the server's
 * {@link SlothNetwork.MorphMsg}. {@link #shapeOf(Player)} gives the worn hitbox and eye height.
 */
public final class ClientMorphs {

    /** A worn form's type, hitbox and eye height. */
    public record Shape(EntityType<?> type, float width, float height, float eye) {}

    private static final Map<UUID, Shape> WORN = new HashMap<>();

    private ClientMorphs() {}

    public static void accept(SlothNetwork.MorphMsg msg) {
        // An empty type ends the morph. A type id with no match stores nothing, so any earlier
        // shape stays.
        if (msg.type().isEmpty()) WORN.remove(msg.who());
        else EntityType.m_20632_(msg.type())
                .ifPresent(t -> WORN.put(msg.who(),
                        new Shape(t, msg.width(), msg.height(), msg.eye())));
        // Refresh the player's dimensions so the new shape applies.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            // The refresh reaches only players present in the client level; others pick the shape
            // up when their dimensions are next computed.
            Player p = mc.f_91073_.m_46003_(msg.who());
            if (p != null) p.m_6210_();
        }
    }

    /** The shape to wear as {width, height, eye}, or {@code null} for no morph. */
    public static float[] shapeOf(Player player) {
        Shape shape = WORN.get(player.m_20148_());
        // A new array on each call, ordered width, height, eye.
        return shape == null ? null : new float[] {shape.width(), shape.height(), shape.eye()};
    }

    /** The whole shape, type included. */
    public static Shape of(UUID who) {
        return WORN.get(who);
    }

    public static void forget() {
        WORN.clear();
    }
}
