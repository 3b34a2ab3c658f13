/*
 * Keeps the latest palm report per bearer, as received in an AirMsg, together with the tick it
 * arrived. On each client tick's END phase it drops reports older than 20 ticks and gathers the
 * open palms of other players. It sorts them by distance from the local eye and registers a CoreFx
 * refraction at the nearest MAX of them. Each report is a flat float array in groups of five: an
 * absolute flag, x, y, z and a strength.
 */
package com.alvevo.sloth.client;

import com.alvevo.authcore.client.fx.CoreFx;
import com.alvevo.sloth.SlothNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Refraction at the open palms of other players' hands, as their bearers report them. Reports not
 * renewed for a second are dropped.
 */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class ClientAir
{
	/** uuid -> {hands, last tick}. */
	private static final Map<UUID, Object[]> AIR = new HashMap<>();
	/**
	 * The most palms that refract at once.
	 */
	private static final int MAX = 4;

	private ClientAir()
	{
	}

	public static void accept(SlothNetwork.AirMsg msg)
	{
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91073_ == null)
			return;

		// An empty report clears the bearer at once instead of waiting for expiry.
		if (msg.hands().length == 0)
			AIR.remove(msg.bearer());
		else
			AIR.put(msg.bearer(), new Object[] { msg.hands(), mc.f_91073_.m_46467_() });
	}

	@SubscribeEvent
	public static void onTick(TickEvent.ClientTickEvent event)
	{
		Minecraft mc = Minecraft.m_91087_();
		if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null)
			return;

		long now = mc.f_91073_.m_46467_();
		// Removes entries whose last report is more than 20 ticks old.
		AIR.entrySet().removeIf(entry -> now - (long) entry.getValue()[1] > 20);

		List<float[]> all = new ArrayList<>();
		for (var entry : AIR.entrySet())
		{
			Player bearer = mc.f_91073_.m_46003_(entry.getKey());
			if (bearer == null || bearer == mc.f_91074_)
				continue;

			float[] h = (float[]) entry.getValue()[0];
			// The i + 4 bound skips any incomplete trailing group.
			for (int i = 0; i + 4 < h.length; i += 5)
			{
				// Palms with strength at or below 0.05 are skipped.
				if (h[i + 4] <= 0.05f)
					continue;
				// Appends the bearer's entity id and the palm's index, so at() can find the bearer
				// again and each palm gets a stable effect key.
				all.add(new float[] { h[i], h[i + 1], h[i + 2], h[i + 3], h[i + 4], bearer.m_19879_(), i / 5 });
			}
		}

		Vec3 eye = mc.f_91074_.m_146892_();
		// Unresolvable palms are removed before sorting, so the comparator never dereferences
		// null.
		all.removeIf(v -> at(v, 1f) == null);
		all.sort((a, b) -> Double.compare(at(a, 1f).m_82557_(eye), at(b, 1f).m_82557_(eye)));
		/* Only the palms nearest the eye refract. */
		for (int i = 0; i < Math.min(MAX, all.size()); i++)
		{
			float[] v = all.get(i);
			// The key is unique per bearer and palm. The position supplier reruns at() with
			// CoreFx's partial tick, and both sizes scale with strength, so strength 1 gives 0.45
			// and 0.8.
			CoreFx.refractionAt("reauthsloth:air:" + (int) v[5] + ":" + (int) v[6],
					() -> at(v, CoreFx.partial()), 0.45f * v[4], 0.8f * v[4], 0.5f);
		}
	}

	/** Where a palm is: absolute when flagged so, else relative to its bearer; null once the bearer is gone. */
	private static Vec3 at(float[] v, float partial)
	{
		Minecraft mc = Minecraft.m_91087_();
		// Both branches lower y by 0.4.
		if (v[0] > 0.5f)
			return new Vec3(v[1], v[2] - 0.4, v[3]);
		// The entity id stored as a float is cast back to look up the bearer.
		if (mc.f_91073_ == null || !(mc.f_91073_.m_6815_((int) v[5]) instanceof Player bearer))
			return null;
		return bearer.m_20318_(partial).m_82520_(v[1], v[2] - 0.4, v[3]);
	}
}
