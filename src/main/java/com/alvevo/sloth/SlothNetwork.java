/*
 * Carries every message between the mod's client and server on one channel: `register` binds each
 * record type to a fixed id, and every record supplies a matching `encode`/`decode` pair plus a
 * `handle`. The static `send*` methods build a record from server-side state and choose who
 * receives it: the holder only, everyone tracking an entity, players near a point, or, for hands,
 * a split between watchers and other trackers. Inbound `InputMsg` and `StrugglePress` are unpacked
 * on the server thread and routed to the game systems. Every handler runs on the network thread
 * and hands its work to the main thread through `enqueueWork`. Client-bound handlers touch client
 * classes only inside `DistExecutor`. Most senders return quietly while `channel` is still null,
 * so `register` must run before any message can go out.
 */
package com.alvevo.sloth;

import com.alvevo.authcore.AuthData;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.divine.DivineData;
import com.alvevo.sloth.client.ClientAir;
import com.alvevo.sloth.client.ClientDevotion;
import com.alvevo.sloth.client.ClientDigs;
import com.alvevo.sloth.client.ClientDissection;
import com.alvevo.sloth.client.ClientHands;
import com.alvevo.sloth.client.ClientLimbs;
import com.alvevo.sloth.client.ClientMass;
import com.alvevo.sloth.client.ClientMeter;
import com.alvevo.sloth.client.ClientModes;
import com.alvevo.sloth.client.ClientMorphs;
import com.alvevo.sloth.client.ClientMove;
import com.alvevo.sloth.client.ClientPossession;
import com.alvevo.sloth.client.ClientWheel;
import com.alvevo.sloth.client.ProvidenceView;
import com.alvevo.sloth.client.SlothAnimation;
import com.alvevo.sloth.client.SlothFx;
import com.alvevo.sloth.entity.UnseenHandEntity;
import com.alvevo.sloth.hands.HandModes;
import com.alvevo.sloth.hands.HandPool;
import com.alvevo.sloth.hands.Legs;
import com.alvevo.sloth.hands.MassGrab;
import com.alvevo.sloth.hands.Reach;
import com.alvevo.sloth.hands.Strike;
import com.alvevo.sloth.hands.Taunt;
import com.alvevo.sloth.hands.jobs.LoveActJob;
import com.alvevo.sloth.hands.jobs.PalmJob;
import com.alvevo.sloth.hands.jobs.SpringJob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's network channel and all of its messages.
 *
 *   client → server   {@link InputMsg} and {@link StrugglePress}: small discrete intents that the
 *                     server decides against its own world state.
 *
 *   server → client   everything else: computed state the client only displays.
 *
 * Client-bound handlers reach client classes only through DistExecutor, which is
 * why the render path delegates to {@link ClientHands} instead of importing client code here.
 */
public final class SlothNetwork
{
	/**
	 * Both the client and server predicates are `VERSION::equals`, so a peer is accepted only with
	 * this exact string. Change it whenever an id or a wire layout below changes, or old and new
	 * peers will read each other's bytes with the wrong layout.
	 */
	private static final String VERSION = "1";
	/**
	 * Stays null until `register` runs. The null checks in the senders turn early calls into
	 * silent drops rather than exceptions.
	 */
	private static SimpleChannel channel;

	private SlothNetwork() {}

	public static void register()
	{
		// Every message type below shares this single channel and its version check.
		channel = NetworkRegistry.newSimpleChannel(ResourceLocation.m_135820_("reauthsloth:net"),
			() -> VERSION, VERSION::equals, VERSION::equals);

		// Ids are given explicitly, so the order of registration does not matter, but each id must
		// be unique and must not change. `consumerNetworkThread` calls `handle` off the main
		// thread, which is why every handler enqueues its real work.
		channel.messageBuilder(InputMsg.class, 1)
			.encoder(InputMsg::encode).decoder(InputMsg::decode).consumerNetworkThread(InputMsg::handle)
			.add();
		channel.messageBuilder(ModesMsg.class, 2)
			.encoder(ModesMsg::encode).decoder(ModesMsg::decode).consumerNetworkThread(ModesMsg::handle)
			.add();
		channel.messageBuilder(MorphMsg.class, 3)
			.encoder(MorphMsg::encode).decoder(MorphMsg::decode).consumerNetworkThread(MorphMsg::handle)
			.add();
		channel.messageBuilder(DissectionMsg.class, 4)
			.encoder(DissectionMsg::encode).decoder(DissectionMsg::decode).consumerNetworkThread(DissectionMsg::handle)
			.add();
		channel.messageBuilder(LimbsMsg.class, 5)
			.encoder(LimbsMsg::encode).decoder(LimbsMsg::decode).consumerNetworkThread(LimbsMsg::handle)
			.add();
		channel.messageBuilder(HandsMsg.class, 6)
			.encoder(HandsMsg::encode).decoder(HandsMsg::decode).consumerNetworkThread(HandsMsg::handle)
			.add();
		channel.messageBuilder(DigBoxMsg.class, 7)
			.encoder(DigBoxMsg::encode).decoder(DigBoxMsg::decode).consumerNetworkThread(DigBoxMsg::handle)
			.add();
		channel.messageBuilder(PoseMsg.class, 8)
			.encoder(PoseMsg::encode).decoder(PoseMsg::decode).consumerNetworkThread(PoseMsg::handle)
			.add();
		channel.messageBuilder(StrainMsg.class, 10)
			.encoder(StrainMsg::encode).decoder(StrainMsg::decode).consumerNetworkThread(StrainMsg::handle)
			.add();
		channel.messageBuilder(DevotionMsg.class, 17)
			.encoder(DevotionMsg::encode).decoder(DevotionMsg::decode).consumerNetworkThread(DevotionMsg::handle)
			.add();
		channel.messageBuilder(AirMsg.class, 11)
			.encoder(AirMsg::encode).decoder(AirMsg::decode).consumerNetworkThread(AirMsg::handle)
			.add();
		channel.messageBuilder(TransformMsg.class, 16)
			.encoder(TransformMsg::encode).decoder(TransformMsg::decode).consumerNetworkThread(TransformMsg::handle)
			.add();
		channel.messageBuilder(StruggleMsg.class, 13)
			.encoder(StruggleMsg::encode).decoder(StruggleMsg::decode).consumerNetworkThread(StruggleMsg::handle)
			.add();
		channel.messageBuilder(StrugglePress.class, 14)
			.encoder(StrugglePress::encode).decoder(StrugglePress::decode).consumerNetworkThread(StrugglePress::handle)
			.add();
		channel.messageBuilder(MeterMsg.class, 15)
			.encoder(MeterMsg::encode).decoder(MeterMsg::decode).consumerNetworkThread(MeterMsg::handle)
			.add();
		channel.messageBuilder(MassMsg.class, 18)
			.encoder(MassMsg::encode).decoder(MassMsg::decode).consumerNetworkThread(MassMsg::handle)
			.add();
		channel.messageBuilder(MoveMsg.class, 19)
			.encoder(MoveMsg::encode).decoder(MoveMsg::decode).consumerNetworkThread(MoveMsg::handle)
			.add();
		channel.messageBuilder(MassActMsg.class, 20)
			.encoder(MassActMsg::encode).decoder(MassActMsg::decode).consumerNetworkThread(MassActMsg::handle)
			.add();
		channel.messageBuilder(WheelMsg.class, 21)
			.encoder(WheelMsg::encode).decoder(WheelMsg::decode).consumerNetworkThread(WheelMsg::handle)
			.add();
		channel.messageBuilder(FxMsg.class, 22)
			.encoder(FxMsg::encode).decoder(FxMsg::decode).consumerNetworkThread(FxMsg::handle)
			.add();
	}

	/** The whole wheel state for one player: stage, chosen strike and move, every strike's power,
	 *  and the second strike ({@code strike2} is -1 when none is worn). */
	public record WheelMsg(int stage, int strike, int move, int[] power, int strike2)
	{
		/**
		 * The field order here is the wire layout and must match `decode`. `strike2` is shifted up
		 * by one so that "none" (-1) goes out as 0 and the value on the wire is never negative.
		 */
		public static void encode(WheelMsg m, FriendlyByteBuf buf)
		{
			buf.m_130130_(m.stage);
			buf.m_130130_(m.strike);
			buf.m_130130_(m.move);
			buf.m_130089_(m.power);
			buf.m_130130_(m.strike2 + 1);
		}

		public static WheelMsg decode(FriendlyByteBuf buf)
		{
			// Java evaluates constructor arguments left to right, so the reads happen in exactly
			// the order `encode` wrote them. The trailing -1 undoes the shift on `strike2`, and 64
			// is the cap passed for the power array.
			return new WheelMsg(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
				buf.m_130116_(64), buf.m_130242_() - 1);
		}

		/**
		 * `enqueueWork` moves the update onto the main thread. `DistExecutor` runs the inner
		 * supplier only on a physical client, so a dedicated server never loads `ClientWheel`. The
		 * packet is marked handled at once, before the queued work runs.
		 */
		public static void handle(WheelMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientWheel.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** A wheel pick from the client: roles 0 and 2 pick a strike (first and second),
	 *  any other role picks a move. Picks above the player's stage are ignored; the
	 *  wheel is pushed back afterwards. */
	public static void pick(ServerPlayer player, int role, int entry, int hands)
	{
		// Every gate below compares the requested entry's `from` against this stage, so a client
		// cannot pick anything its player has not reached.
		int stage = Moveset.stageOf(player);
		if (role == 0 || role == 2)
		{
			// `entry` comes straight from the client, so it is bounds-checked before being used to
			// index `Strike.values()`. Example: entry 40 with fewer strikes than that returns with
			// no change.
			if (entry < 0 || entry >= Faces.Strike.values().length) return;
			Faces.Strike s = Faces.Strike.values()[entry];
			if (s.from > stage) return;
			if (role == 2 && stage < 2) return;             // no second strike before stage 2
			// Role 0 replaces the first strike and passes null for the move, leaving the move as
			// it was. Role 2 goes to the separate second-strike slot.
			if (role == 0) Faces.choose(player, s, null);
			else Faces.choose2(player, s);
			// The power is set only for powered strikes, and only when the pick carries a hand
			// count. A hand count of 0 keeps whatever power was stored before.
			if (s.powered() && hands > 0)
				Faces.setPower(player, s, hands);
		}
		else
		{
			// Any role other than 0 or 2 lands here, so role 1 and, for example, role 7 both pick
			// a move.
			if (entry < 0 || entry >= Faces.Move.values().length) return;
			Faces.Move mv = Faces.Move.values()[entry];
			if (mv.from > stage) return;
			Faces.choose(player, null, mv);
		}
		// Keep the visible skin on the chosen face, unless the player is massed.
		if (!Legs.massed(player)) AuthData.swapVariant(player, Faces.faceFor(player, stage));
		// This is reached only after an accepted pick. Every rejection above returns before it, so
		// no wheel is sent back for a refused pick.
		sendWheel(player);
	}

	public static void sendWheel(ServerPlayer player)
	{
		// A null channel means `register` has not run yet, and the wheel is simply not sent.
		if (channel == null) return;
		int stage = Moveset.stageOf(player);
		// Powers are indexed by enum ordinal, so the client reads `power[i]` as the power of
		// `Strike.values()[i]`. The array length follows the enum, and `WheelMsg.decode` accepts
		// up to 64 entries.
		int[] power = new int[Faces.Strike.values().length];
		for (Faces.Strike s : Faces.Strike.values()) power[s.ordinal()] = Faces.power(player, s, stage);
		// A null worn second strike is sent as -1, which the `WheelMsg` encoding shifts to 0 on
		// the wire.
		Faces.Strike s2 = Faces.wornStrike2(player, stage);
		// The stored choices pass through `strikeAt` and `moveAt` with the current stage before
		// their ordinals are taken, rather than being sent raw.
		channel.send(PacketDistributor.PLAYER.with(() -> player),
			new WheelMsg(stage, Faces.strikeAt(stage, Faces.chosenStrike(player)).ordinal(),
				Faces.moveAt(stage, Faces.chosenMove(player)).ordinal(), power,
				s2 == null ? -1 : s2.ordinal()));
	}

	// categories are the handler's business; the protocol only knows kind + geometry
	public static final int FX_SLAM       = 0;
	public static final int FX_SWEEP      = 1;
	public static final int FX_PIERCE     = 2;
	public static final int FX_PIERCED    = 3;
	public static final int FX_CUT        = 4;
	public static final int FX_SMOKE      = 5;
	public static final int FX_NICK       = 6;
	public static final int FX_COLOSSUS   = 7;
	public static final int FX_LOVE       = 8;
	public static final int FX_DELIRIUM   = 9;
	public static final int FX_LEGION     = 10;
	public static final int FX_GROW       = 11;
	public static final int FX_VOLLEY     = 12;
	public static final int FX_FLAT       = 13;

	/** Sends an effect to the players within 96 blocks of where it happens. */
	public static void sendFx(ServerPlayer bearer, int kind, Vec3 at, float... p)
	{
		if (channel == null) return;
		// The target point is the effect's own position `at`, not the bearer's, with a radius of
		// 96 in the bearer's dimension. The bearer's entity id still travels in the message.
		channel.send(PacketDistributor.NEAR.with(() ->
			new PacketDistributor.TargetPoint(at.f_82479_, at.f_82480_, at.f_82481_, 96,
				bearer.m_9236_().m_46472_())),
			new FxMsg(kind, bearer.m_19879_(), at.f_82479_, at.f_82480_, at.f_82481_, p));
	}

	/** An effect, played on the client. */
	public record FxMsg(int kind, int bearer, double x, double y, double z, float[] p)
	{
		/**
		 * Layout: kind, bearer id, three doubles for the position, then a count followed by that
		 * many floats. `decode` reads in the same order.
		 */
		public static void encode(FxMsg m, FriendlyByteBuf b)
		{
			b.m_130130_(m.kind);
			b.m_130130_(m.bearer);
			b.writeDouble(m.x);
			b.writeDouble(m.y);
			b.writeDouble(m.z);
			// The count must be written before the floats, because `decode` sizes its array from
			// it.
			b.m_130130_(m.p.length);
			for (float f : m.p) b.writeFloat(f);
		}

		public static FxMsg decode(FriendlyByteBuf b)
		{
			int kind = b.m_130242_();
			int bearer = b.m_130242_();
			double x = b.readDouble(), y = b.readDouble(), z = b.readDouble();
			// At most 16 parameters are kept. Example: a message written with 3 floats decodes to
			// a 3-element array.
			float[] p = new float[Math.min(b.m_130242_(), 16)];
			for (int i = 0; i < p.length; i++) p[i] = b.readFloat();
			return new FxMsg(kind, bearer, x, y, z, p);
		}

		public static void handle(FxMsg m, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> SlothFx.play(m)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Pushes the devotion state to its player. */
	public static void sendDevotion(ServerPlayer player, DevotionMsg msg)
	{
		// The whole state is built by the caller, and this only routes it to the one player.
		if (channel == null) return;
		channel.send(PacketDistributor.PLAYER.with(() -> player), msg);
	}

	public record DevotionMsg(int[] quest, int[] progress, int[] left, int[] waiting,
		int lost, String named)
	{
		/**
		 * The four arrays go first, in a fixed order, and each is read back with a cap of 16
		 * elements.
		 */
		public static void encode(DevotionMsg m, FriendlyByteBuf buf)
		{
			buf.m_130089_(m.quest);
			buf.m_130089_(m.progress);
			buf.m_130089_(m.left);
			buf.m_130089_(m.waiting);
			buf.m_130130_(m.lost);
			// `named` is bounded to 64 both here and when `decode` reads it, so a longer name
			// cannot be written.
			buf.m_130072_(m.named, 64);
		}

		public static DevotionMsg decode(FriendlyByteBuf buf)
		{
			return new DevotionMsg(buf.m_130116_(16), buf.m_130116_(16),
				buf.m_130116_(16), buf.m_130116_(16), buf.m_130242_(), buf.m_130136_(64));
		}

		public static void handle(DevotionMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientDevotion.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Pushes the meter to its holder only. */
	public static void sendMeter(ServerPlayer player, MeterMsg msg)
	{
		// The meter goes only to its holder; no tracker ever receives it.
		if (channel == null) return;
		channel.send(PacketDistributor.PLAYER.with(() -> player), msg);
	}

	/** Sends a movement mode (see the MOVE_ constants) and its value to the player. */
	public static void sendMove(ServerPlayer player, int mode, float value)
	{
		// `mode` is written as a single byte, so the `MOVE_` values must stay within a byte.
		channel.send(PacketDistributor.PLAYER.with(() -> player), new MoveMsg(mode, value));
	}

	/** Tells the player which stage they are transforming to. */
	public static void sendTransform(ServerPlayer player, int toStage)
	{
		// `toStage` also travels as one byte.
		if (channel == null) return;
		channel.send(PacketDistributor.PLAYER.with(() -> player), new TransformMsg(toStage));
	}

	/** Turns the player's mass on or off for them and everyone tracking them. */
	public static void sendMass(ServerPlayer player, boolean on)
	{
		if (channel == null) return;
		// The message carries the player's entity id, not the UUID, so each receiving client
		// resolves it in its own loaded world.
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
			new MassMsg(player.m_19879_(), on));
	}

	/** Plays a mass action for the player and everyone tracking them. */
	public static void sendMassAct(ServerPlayer player, int act)
	{
		if (channel == null) return;
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
			new MassActMsg(player.m_19879_(), act));
	}

	/**
	 * Tells the holder and the trackers, by entity id, which mass act to play.
	 */
	public record MassActMsg(int entity, int act)
	{
		public static void encode(MassActMsg m, FriendlyByteBuf buf)
		{
			buf.m_130130_(m.entity);
			// `act` is written as one byte and read back signed, so only acts 0 to 127 arrive
			// unchanged.
			buf.writeByte(m.act);
		}

		public static MassActMsg decode(FriendlyByteBuf buf)
		{
			return new MassActMsg(buf.m_130242_(), buf.readByte());
		}

		public static void handle(MassActMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientMass.act(msg.entity(), msg.act())));
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * Whether a player's mass is on, keyed by entity id.
	 */
	public record MassMsg(int entity, boolean on)
	{
		public static void encode(MassMsg m, FriendlyByteBuf buf)
		{
			buf.m_130130_(m.entity);
			buf.writeBoolean(m.on);
		}

		public static MassMsg decode(FriendlyByteBuf buf)
		{
			return new MassMsg(buf.m_130242_(), buf.readBoolean());
		}

		public static void handle(MassMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientMass.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	public record MoveMsg(int mode, float value)
	{
		public static void encode(MoveMsg m, FriendlyByteBuf buf)
		{
			// The mode takes one byte and the value a full float.
			buf.writeByte(m.mode);
			buf.writeFloat(m.value);
		}

		public static MoveMsg decode(FriendlyByteBuf buf)
		{
			return new MoveMsg(buf.readByte(), buf.readFloat());
		}

		public static void handle(MoveMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientMove.accept(msg.mode(), msg.value())));
			ctx.get().setPacketHandled(true);
		}
	}

	public record TransformMsg(int toStage)
	{
		public static void encode(TransformMsg m, FriendlyByteBuf buf)
		{
			// One signed byte, so stages up to 127 round-trip exactly.
			buf.writeByte(m.toStage);
		}

		public static TransformMsg decode(FriendlyByteBuf buf)
		{
			return new TransformMsg(buf.readByte());
		}

		public static void handle(TransformMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientMeter.transform(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * The state of a possession struggle sent to the victim. `key` may be -1.
	 */
	public record StruggleMsg(int phase, int key, int left, int window, int meter)
	{
		public static void encode(StruggleMsg m, FriendlyByteBuf buf)
		{
			buf.m_130130_(m.phase);
			// `key` is shifted by one so that -1 is written as 0, and `decode` subtracts it back.
			buf.m_130130_(m.key + 1);
			buf.m_130130_(m.left);
			buf.m_130130_(m.window);
			buf.m_130130_(m.meter);
		}

		public static StruggleMsg decode(FriendlyByteBuf buf)
		{
			return new StruggleMsg(buf.m_130242_(), buf.m_130242_() - 1, buf.m_130242_(),
				buf.m_130242_(), buf.m_130242_());
		}

		public static void handle(StruggleMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientPossession.struggle(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * A key press sent from client to server during a struggle or a love act. `key` may be -1.
	 */
	public record StrugglePress(int key)
	{
		public static void encode(StrugglePress m, FriendlyByteBuf buf)
		{
			// The same +1 shift as `StruggleMsg`, so -1 survives the trip.
			buf.m_130130_(m.key + 1);
		}

		public static StrugglePress decode(FriendlyByteBuf buf)
		{
			return new StrugglePress(buf.m_130242_() - 1);
		}

		public static void handle(StrugglePress msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> {
				ServerPlayer sender = ctx.get().getSender();
				// Client input is clamped to -1..4 before any game code sees it. Example: 9
				// becomes 4, and -5 becomes -1.
				int key = Math.max(-1, Math.min(4, msg.key()));
				// The love act takes the press first; otherwise it goes to the possession struggle.
				if (sender != null && !LoveActJob.press(sender, key))
					Possession.input(sender, key);
			});
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * The meter as the holder sees it. `known` false together with `HIDDEN` represents a meter the
	 * client should not display.
	 */
	public record MeterMsg(boolean known, double level, int stage, int pending, float progress)
	{
		/**
		 * The hidden preset uses -1 for `pending`, which survives as -1 because that field is read
		 * back signed.
		 */
		static final MeterMsg HIDDEN = new MeterMsg(false, 0, 0, -1, 0);

		public static void encode(MeterMsg m, FriendlyByteBuf buf)
		{
			buf.writeBoolean(m.known);
			buf.writeDouble(m.level);
			// `stage` and `pending` take one byte each and are read back signed, so each must stay
			// within -128..127.
			buf.writeByte(m.stage);
			buf.writeByte(m.pending);
			buf.writeFloat(m.progress);
		}

		public static MeterMsg decode(FriendlyByteBuf buf)
		{
			return new MeterMsg(buf.readBoolean(), buf.readDouble(), buf.readByte(), buf.readByte(),
				buf.readFloat());
		}

		public static void handle(MeterMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientMeter.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Broadcasts a body's lost limbs, twists and bends to everyone tracking it.
	 *  Only the server sends. */
	public static void sendLimbs(Entity body)
	{
		// Skipped before registration.
		if (channel == null) return;
		// Returns when the body's level reports the flag checked here, which keeps this broadcast
		// on the sending side that the doc comment names.
		if (body.m_9236_().f_46443_) return;
		// The lost, twist and bent values are read from `Limbs` at the moment of sending, so every
		// recipient gets the same snapshot.
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> body),
			new LimbsMsg(body.m_19879_(), Limbs.lostBy(body), Limbs.twistsOf(body), Limbs.bentBy(body)));
	}

	/** A single viewer's copy of {@link #sendLimbs}. */
	public static void sendLimbsTo(ServerPlayer viewer, Entity body)
	{
		if (channel == null) return;
		// Goes to one viewer only and, unlike `sendLimbs`, has no level-side check.
		channel.send(PacketDistributor.PLAYER.with(() -> viewer),
			new LimbsMsg(body.m_19879_(), Limbs.lostBy(body), Limbs.twistsOf(body), Limbs.bentBy(body)));
	}

	/**
	 * A body's lost-limb, twist and bend values, keyed by entity id.
	 */
	public record LimbsMsg(int body, int lost, int[] twist, int bent)
	{
		public static void encode(LimbsMsg m, FriendlyByteBuf buf)
		{
			buf.m_130130_(m.body);
			buf.m_130130_(m.lost);
			// always six twist slots on the wire
			for (int i = 0; i < 6; i++) buf.m_130130_(i < m.twist.length ? m.twist[i] : 0);
			// `bent` follows the six twist slots, so `decode` must read all six first.
			buf.m_130130_(m.bent);
		}

		public static LimbsMsg decode(FriendlyByteBuf buf)
		{
			int body = buf.m_130242_();
			int lost = buf.m_130242_();
			// `decode` always allocates and reads six slots, matching `encode`, which pads a
			// shorter twist array with zeros and drops anything past six.
			int[] twist = new int[6];
			for (int i = 0; i < twist.length; i++) twist[i] = buf.m_130242_();
			return new LimbsMsg(body, lost, twist, buf.m_130242_());
		}

		public static void handle(LimbsMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientLimbs.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Pushes the open dissection to everyone tracking the victim and to the bearer. */
	public static void sendDissection(Entity victim, ServerPlayer bearer, Dissection.Session s)
	{
		if (channel == null) return;
		// The selected and gripped parts are converted with `Dissection.ordinal` and later written
		// as bytes. The strain is narrowed to float here.
		DissectionMsg msg = new DissectionMsg(victim.m_19879_(), bearer.m_19879_(), true,
			Dissection.ordinal(s.selected), Dissection.ordinal(s.gripped), (float) s.strain, s.snapHeld);
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> victim), msg);
		// The bearer gets a separate copy, so a bearer who is also tracking the victim receives
		// the message twice.
		channel.send(PacketDistributor.PLAYER.with(() -> bearer), msg);
	}

	/** Closes the dissection view. */
	public static void sendDissectionEnd(Entity victim, ServerPlayer bearer)
	{
		if (channel == null) return;
		// The closing message uses `active` false, -1 for both indexes, and zero for strain and
		// `snapHeld`.
		DissectionMsg msg = new DissectionMsg(victim.m_19879_(), bearer.m_19879_(), false, -1, -1, 0, 0);
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> victim), msg);
		channel.send(PacketDistributor.PLAYER.with(() -> bearer), msg);
	}

	/**
	 * A player's morph, keyed by UUID, with its type id and its width, height and eye values.
	 */
	public record MorphMsg(UUID who, String type, float width, float height, float eye)
	{
		public static MorphMsg of(ServerPlayer subject)
		{
			// An empty type with all sizes at zero is what an unmorphed subject looks like on the
			// wire.
			if (!Morph.is(subject)) return new MorphMsg(subject.m_20148_(), "", 0, 0, 0);
			return new MorphMsg(subject.m_20148_(), Morph.typeIdOf(subject), Morph.widthOf(subject),
				Morph.heightOf(subject), Morph.eyeOf(subject));
		}

		public static void encode(MorphMsg m, FriendlyByteBuf buf)
		{
			// The UUID comes first, then the type string and three floats, in the same order
			// `decode` reads them.
			buf.m_130077_(m.who);
			buf.m_130070_(m.type);
			buf.writeFloat(m.width);
			buf.writeFloat(m.height);
			buf.writeFloat(m.eye);
		}

		public static MorphMsg decode(FriendlyByteBuf buf)
		{
			return new MorphMsg(buf.m_130259_(), buf.m_130277_(), buf.readFloat(), buf.readFloat(), buf.readFloat());
		}

		public static void handle(MorphMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientMorphs.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Sends the subject's morph to the subject and everyone tracking them. */
	public static void sendMorph(ServerPlayer subject)
	{
		if (channel == null) return;
		// The morph is rebuilt from current state on each call, so it always reflects the subject
		// now.
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> subject), MorphMsg.of(subject));
	}

	/** Sends the subject's morph to a single viewer. */
	public static void sendMorphTo(ServerPlayer viewer, ServerPlayer subject)
	{
		if (channel == null) return;
		// Goes to a single viewer, for example to bring one client up to date, without
		// rebroadcasting to everyone.
		channel.send(PacketDistributor.PLAYER.with(() -> viewer), MorphMsg.of(subject));
	}

	/**
	 * Sends full hands to the bearer and to every watcher. Every other player tracking the
	 * bearer's chunk gets an `AirMsg` instead, and those with a seeing faculty also get a faint
	 * copy of the hands. The `carrier` value is passed through untouched.
	 */
	public static void sendHands(ServerPlayer bearer, int carrier)
	{
		if (channel == null) return;
		// `HandsMsg.of` returns null when every hand is idle and fully faded, so in that case
		// nothing at all is sent, not even air.
		HandsMsg msg = HandsMsg.of(bearer, carrier);
		if (msg == null) return; // no hands to show
		// Watchers get the full hands.
		List<ServerPlayer> watchers = watchers(bearer);
		// Watchers are chosen by distance, so some of them may not be tracking the bearer's chunk
		// and would not be reached by the loop below.
		for (ServerPlayer w : watchers) channel.send(PacketDistributor.PLAYER.with(() -> w), msg);
		// Everyone else tracking the bearer's chunk only gets the air painting,
		// plus a faint copy of the hands if they hold a seeing faculty.
		AirMsg air = AirMsg.of(msg);
		HandsMsg faint = null; // built once, only when someone needs it
		// On a level that is not a `ServerLevel`, only the watchers are served.
		if (bearer.m_9236_() instanceof ServerLevel sl)
		{
			// The false argument is passed through to the chunk tracker's player query unchanged.
			for (ServerPlayer p : sl.m_7726_().f_8325_.m_183262_(bearer.m_146902_(), false))
			{
				if (watchers.contains(p)) continue; // already got the full hands
				channel.send(PacketDistributor.PLAYER.with(() -> p), air);
				// Seeing is checked per player, so the faint copy is built only when the first
				// seeing player turns up.
				if (sees(p))
				{
					if (faint == null) faint = msg.faintCopy();
					// `faint` is reassigned above, so it is copied into a local that the lambda
					// can capture as effectively final.
					HandsMsg forP = faint;
					channel.send(PacketDistributor.PLAYER.with(() -> p), forP);
				}
			}
		}
	}

	/** Faculties that let their holder see the hidden hands. */
	private static final Set<String> SEEING =
		Set.of("wind_reading", "first_sight", "far_sight", "sword_saint");

	/**
	 * Scans the player's owned divine ids and returns true on the first one whose path part is
	 * listed in `SEEING`.
	 */
	private static boolean sees(ServerPlayer p)
	{
		for (ResourceLocation id : DivineData.ownedIds(p))
			if (SEEING.contains(id.m_135815_())) return true;
		return false;
	}

	/** The bearer, plus every player in view distance who can see the unseen. */
	private static List<ServerPlayer> watchers(ServerPlayer bearer)
	{
		// The bearer is always first, so the bearer always gets the full hands even when the
		// config returns early.
		List<ServerPlayer> watchers = new ArrayList<>();
		watchers.add(bearer);
		if (bearer.m_9236_() instanceof ServerLevel sl)
		{
			// Example: with a view distance of 10, `watchRange` is 160 and the limit is 25600,
			// compared against `m_20280_`, which is checked against a squared range.
			int watchRange = sl.m_7654_().m_6846_().m_11312_() * 16;
			// With UNSEEN_FROM_AUTHORITIES on, only the bearer watches.
			if (SlothConfig.UNSEEN_FROM_AUTHORITIES.get()) return watchers;
			// A player must pass `canSeeUnseen` and also be within range. The bearer is excluded
			// to avoid a duplicate entry.
			for (ServerPlayer p : sl.m_6907_())
				if (p != bearer && AuthData.canSeeUnseen(p)
					&& p.m_20280_(bearer) <= (double) watchRange * watchRange)
					watchers.add(p);
		}
		return watchers;
	}

	/** Clears the bearer's hands and air painting for the bearer and everyone tracking them. */
	public static void sendNoHands(ServerPlayer bearer)
	{
		// Clearing is two messages: empty hands with carrier -1, then an empty air painting, so
		// both client views reset.
		if (channel == null) return;
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> bearer),
			new HandsMsg(bearer.m_20148_(), -1, List.of(), false));
		// An empty float array decodes on the client to an `AirMsg` with no hands.
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> bearer),
			new AirMsg(bearer.m_20148_(), new float[0]));
	}

	/**
	 * One snapshot of a bearer's hands. `faint` marks the reduced copy sent to seeing players who
	 * are not watchers.
	 */
	public record HandsMsg(UUID bearer, int carrier, List<HandsMsg.Paw> hands, boolean faint)
	{
		/**
		 * How far below a point `groundUnder` searches before giving up.
		 */
		private static final double GROUND_DEPTH = 32.0;

		/**
		 * One drawn hand. Fixed hands hold world coordinates and the rest hold coordinates
		 * relative to the bearer. `leg` and `coil` use -1 for "none".
		 */
		public record Paw(int slot, int state, float size, byte yaw, boolean facing, boolean mirrored,
			boolean fixed, int tool, double x, double y, double z, boolean hasOrigin, double originX,
			double originY, double originZ, float steer, int leg, Vec3 fingers, Vec3 palm, float cut,
			int coil) {}

		/** The ground below a point, a little under its surface, or GROUND_DEPTH down if none is hit. */
		private static Vec3 groundUnder(ServerPlayer bearer, Vec3 above)
		{
			// This is the fallback result when the clip finds no block within `GROUND_DEPTH`.
			Vec3 deep = above.m_82520_(0, -GROUND_DEPTH, 0);
			// Clips straight down against block colliders and ignores fluids, with the bearer as
			// the context entity.
			BlockHitResult hit = bearer.m_9236_().m_45547_(
				new ClipContext(above, deep, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bearer));
			// On a block hit the origin sits 0.4 below the hit point, inside the surface.
			// Otherwise it is the point 32 blocks down.
			return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_().m_82520_(0, -0.4, 0) : deep;
		}

		public static HandsMsg of(ServerPlayer bearer, int carrier)
		{
			List<Paw> hands = new ArrayList<>();
			Vec3 root = bearer.m_20182_();
			// Only the hand that `Reach` is currently working on can carry a steer length.
			Hands.Hand steered = Reach.working(bearer);
			// A hand that is still deploying or flying somewhere is not treated as steered, so its
			// steer goes out as 0.
			if (steered != null && (steered.deploy > 0 || steered.flyingTo != null)) steered = null;
			for (Hands.Hand hand : Hands.of(bearer))
			{
				// State 0 with no fade left means the hand is both idle and invisible, so it is
				// left out of the message entirely.
				if (hand.state == Hands.IDLE && hand.fade <= 0) continue;
				// fixed hands are sent in world space, the rest relative to the bearer
				boolean fixed = hand.fixedPlace || hand.state == Hands.ANCHORED || hand.state == Hands.SPRINT && hand.facing;
				// Relative positions are taken from the bearer's root here, and `AirMsg.of` reuses
				// them unchanged.
				Vec3 place = fixed ? hand.pos : hand.pos.m_82546_(root);
				// Only belly and ground hands carry an origin, and only those write origin floats
				// on the wire.
				boolean hasOrigin = hand.belly || hand.fromGround;
				// The angle comes from the hand's yaw in radians.
				double behind = Math.toRadians(hand.yaw);
				// A ground origin is searched 2.6 blocks away along (sin, -cos) of that yaw, then
				// made relative to the root. Example: yaw 0 searches 2.6 blocks toward negative z.
				Vec3 origin = hand.belly
					? UnseenHandEntity.bellyOf(bearer, root, bearer.f_20883_).m_82546_(root)
					: hand.fromGround
						? groundUnder(bearer, hand.pos.m_82520_(Math.sin(behind) * 2.6, 0,
							-Math.cos(behind) * 2.6)).m_82546_(root)
						: Vec3.f_82478_;
				// Size is scaled by fade, so a fading hand shrinks. Yaw is packed into 256 steps:
				// 90° gives 64, and 270° gives 192, which wraps to -64 as a byte. `coil` packs
				// `heldId*8 + coilLimb`, so heldId 3 with limb 2 gives 26.
				hands.add(new Paw(hand.slot, Hands.drawnState(bearer, hand), hand.size * hand.fade,
					(byte) Mth.m_14143_(hand.yaw * 256f / 360f), hand.facing, hand.mirrored, fixed,
					hand.tool, place.f_82479_, place.f_82480_, place.f_82481_, hasOrigin, origin.f_82479_,
					origin.f_82480_, origin.f_82481_, hand == steered ? (float) hand.length : 0f,
					hand.state == Hands.SPRINT && hand.facing ? hand.markId : -1, hand.fingers, hand.palm,
					hand.state == Hands.SEVERED ? hand.cutAt : 0f,
					hand.pose == 29 && hand.heldId >= 0 && hand.coilLimb >= 0
						? hand.heldId * 8 + hand.coilLimb : -1));
			}
			// Returning null here is what tells `sendHands` to send nothing.
			if (hands.isEmpty()) return null;
			return new HandsMsg(bearer.m_20148_(), carrier, hands, false);
		}

		/** A unit direction packed into three signed bytes. */
		private static void writeAim(FriendlyByteBuf buf, Vec3 way)
		{
			// Each component is scaled by 127 and rounded into one signed byte. Example: 0.5
			// becomes 64 and decodes to about 0.504, so directions come back only approximately
			// unit length.
			buf.writeByte((int) Math.round(way.f_82479_ * 127.0));
			buf.writeByte((int) Math.round(way.f_82480_ * 127.0));
			buf.writeByte((int) Math.round(way.f_82481_ * 127.0));
		}

		private static Vec3 readAim(FriendlyByteBuf buf)
		{
			// Each byte is divided back by 127, so -127..127 maps onto about -1..1.
			return new Vec3(buf.readByte() / 127.0, buf.readByte() / 127.0, buf.readByte() / 127.0);
		}

		public static void encode(HandsMsg m, FriendlyByteBuf buf)
		{
			// The header is the UUID, then the carrier, then the hand count that `decode` loops
			// on.
			buf.m_130077_(m.bearer);
			buf.m_130130_(m.carrier);
			buf.m_130130_(m.hands.size());
			for (Paw paw : m.hands)
			{
				// `slot` and `state` are written as bytes and read back unsigned, so they
				// round-trip within 0..255.
				buf.writeByte(paw.slot());
				buf.writeByte(paw.state());
				buf.writeFloat(paw.size());
				buf.writeByte(paw.yaw());
				buf.writeBoolean(paw.facing());
				buf.writeBoolean(paw.mirrored());
				buf.writeBoolean(paw.fixed());
				// `tool` is written with the same writer as the carrier and the count.
				buf.m_130130_(paw.tool());
				// world positions need doubles, relative ones fit in floats
				if (paw.fixed())
				{
					buf.writeDouble(paw.x());
					buf.writeDouble(paw.y());
					buf.writeDouble(paw.z());
				}
				else
				{
					buf.writeFloat((float) paw.x());
					buf.writeFloat((float) paw.y());
					buf.writeFloat((float) paw.z());
				}
				// The flag comes first so `decode` knows whether three origin floats follow.
				buf.writeBoolean(paw.hasOrigin());
				if (paw.hasOrigin())
				{
					buf.writeFloat((float) paw.originX());
					buf.writeFloat((float) paw.originY());
					buf.writeFloat((float) paw.originZ());
				}
				// The steer is always written, as 0 for every hand that is not steered.
				buf.writeFloat(paw.steer());
				// `leg` is read back signed, so -1 survives, but only -128..127 round-trip
				// exactly.
				buf.writeByte(paw.leg());
				// Both vectors travel only when both are set. Otherwise `decode` restores both as
				// null.
				boolean aimed = paw.fingers() != null && paw.palm() != null;
				buf.writeBoolean(aimed);
				if (aimed)
				{
					writeAim(buf, paw.fingers());
					writeAim(buf, paw.palm());
				}
				// These trailing fields depend on the state already written, which is how `decode`
				// knows whether to read them. `coil` is shifted by one so -1 goes out as 0.
				if (paw.state() == Hands.SEVERED) buf.writeFloat(paw.cut());
				if (paw.state() == Hands.COIL) buf.m_130130_(paw.coil() + 1);
			}
			// `faint` is written after all the hands, so `decode` reads it last.
			buf.writeBoolean(m.faint);
		}

		public HandsMsg faintCopy()
		{
			// The copy shares the same hand list, which `sendHands` relies on so it can build one
			// copy and send it to many players.
			return new HandsMsg(bearer, carrier, hands, true);
		}

		public static HandsMsg decode(FriendlyByteBuf buf)
		{
			UUID bearer = buf.m_130259_();
			int carrier = buf.m_130242_();
			int count = buf.m_130242_();
			List<Paw> hands = new ArrayList<>(count);
			for (int i = 0; i < count; i++)
			{
				// Every read here mirrors `encode` field by field. Changing one side without the
				// other shifts every later byte.
				int slot = buf.readUnsignedByte();
				int state = buf.readUnsignedByte();
				float size = buf.readFloat();
				byte yaw = buf.readByte();
				boolean facing = buf.readBoolean();
				boolean mirrored = buf.readBoolean();
				boolean fixed = buf.readBoolean();
				int tool = buf.m_130242_();
				// The fixed flag decided how wide each coordinate is, so it must have been read
				// first.
				double x = fixed ? buf.readDouble() : buf.readFloat();
				double y = fixed ? buf.readDouble() : buf.readFloat();
				double z = fixed ? buf.readDouble() : buf.readFloat();
				boolean hasOrigin = buf.readBoolean();
				double ox = hasOrigin ? buf.readFloat() : 0.0;
				double oy = hasOrigin ? buf.readFloat() : 0.0;
				double oz = hasOrigin ? buf.readFloat() : 0.0;
				float steer = buf.readFloat();
				int leg = buf.readByte();
				boolean aimed = buf.readBoolean();
				Vec3 fingers = aimed ? readAim(buf) : null;
				Vec3 palm = aimed ? readAim(buf) : null;
				// These use the already decoded state, exactly as `encode` did when it decided to
				// write them.
				float cut = state == 28 ? buf.readFloat() : 0f;
				int coil = state == 29 ? buf.m_130242_() - 1 : -1;
				hands.add(new Paw(slot, state, size, yaw, facing, mirrored, fixed, tool, x, y, z, hasOrigin,
					ox, oy, oz, steer, leg, fingers, palm, cut, coil));
			}
			// Read last, matching `encode`.
			boolean faint = buf.readBoolean();
			return new HandsMsg(bearer, carrier, hands, faint);
		}

		public static void handle(HandsMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientHands.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** The air painting for players who are not watchers: five floats per hand
	 *  (fixed flag, x, y, z, size). */
	public record AirMsg(UUID bearer, float[] hands)
	{
		/**
		 * Flattens each hand into five floats. Example: two hands give a 10-float array, with a
		 * fixed hand's coordinates in world space and the others relative to the bearer.
		 */
		public static AirMsg of(HandsMsg msg)
		{
			float[] out = new float[msg.hands().size() * 5];
			int i = 0;
			for (HandsMsg.Paw h : msg.hands())
			{
				// The fixed flag is sent as 1 or 0 because the array holds only floats.
				out[i++] = h.fixed() ? 1f : 0f;
				out[i++] = (float) h.x();
				out[i++] = (float) h.y();
				out[i++] = (float) h.z();
				out[i++] = h.size();
			}
			return new AirMsg(msg.bearer(), out);
		}

		public static void encode(AirMsg m, FriendlyByteBuf buf)
		{
			buf.m_130077_(m.bearer);
			buf.m_130130_(m.hands.length);
			for (float f : m.hands) buf.writeFloat(f);
		}

		public static AirMsg decode(FriendlyByteBuf buf)
		{
			UUID bearer = buf.m_130259_();
			int n = buf.m_130242_();
			float[] hands = new float[Math.min(n, 80)]; // keeps at most 80 floats, the rest is read and dropped
			// All n floats are read even past the cap, so the buffer position matches what
			// `encode` wrote. Example: n = 85 keeps the first 80, which is 16 hands, and discards
			// 5.
			for (int i = 0; i < n; i++)
			{
				float v = buf.readFloat();
				if (i < hands.length) hands[i] = v;
			}
			return new AirMsg(bearer, hands);
		}

		public static void handle(AirMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientAir.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Pushes the player's dig box to them; unset corners go as the origin. */
	public static void sendDigBox(ServerPlayer player)
	{
		if (channel == null) return;
		// The box is read fresh on each call, so the message is a full snapshot rather than a
		// change.
		Digs.Box box = Digs.of(player);
		channel.send(PacketDistributor.PLAYER.with(() -> player), new DigBoxMsg(box.stage,
			box.first == null ? BlockPos.f_121853_ : box.first,
			box.second == null ? BlockPos.f_121853_ : box.second, box.top, (float) Digs.pushedOf(player)));
	}

	public record DigBoxMsg(int stage, BlockPos first, BlockPos second, int top, float pushed)
	{
		public static void encode(DigBoxMsg m, FriendlyByteBuf buf)
		{
			// Stage, both corners, `top`, then `pushed`, in the order `decode` reads them.
			buf.m_130130_(m.stage);
			buf.m_130064_(m.first);
			buf.m_130064_(m.second);
			buf.m_130130_(m.top);
			buf.writeFloat(m.pushed);
		}

		public static DigBoxMsg decode(FriendlyByteBuf buf)
		{
			return new DigBoxMsg(buf.m_130242_(), buf.m_130135_(), buf.m_130135_(), buf.m_130242_(),
				buf.readFloat());
		}

		public static void handle(DigBoxMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientDigs.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	/** Plays the named animation on this bearer for the bearer and everyone tracking them. */
	public static void sendPose(ServerPlayer bearer, String name)
	{
		// Keyed by entity id, so each client looks the bearer up in its own world.
		if (channel == null) return;
		channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> bearer),
			new PoseMsg(bearer.m_19879_(), name));
	}

	public record PoseMsg(int who, String name)
	{
		public static void encode(PoseMsg m, FriendlyByteBuf buf)
		{
			buf.m_130130_(m.who);
			// The name is capped at 64 here and when `decode` reads it.
			buf.m_130072_(m.name, 64);
		}

		public static PoseMsg decode(FriendlyByteBuf buf)
		{
			return new PoseMsg(buf.m_130242_(), buf.m_130136_(64));
		}

		public static void handle(PoseMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> SlothAnimation.play(msg.who(), msg.name())));
			ctx.get().setPacketHandled(true);
		}
	}

	/** The last strain sent to each player, to skip unchanged resends. */
	private static final Map<UUID, Float> LAST_STRAIN = new HashMap<>();

	/**
	 * Skips a repeat send, using a per-player cache keyed by UUID.
	 */
	public static void sendStrain(ServerPlayer player, float strain, boolean blind)
	{
		if (channel == null) return;
		// Rounded to twentieths; an unchanged value is only resent when blind.
		float round = Math.round(strain * 20) / 20f;
		// Example: a strain of 0.437 rounds to round(8.74) / 20 = 0.45, so any raw value from
		// 0.425 to 0.475 counts as the same.
		Float last = LAST_STRAIN.get(player.m_20148_());
		// `last` is unboxed, so this is a plain float comparison of two values that were rounded
		// the same way. A blind send always goes through.
		if (last != null && last == round && !blind) return;
		// The rounded value, not the raw one, is stored and sent, so later comparisons match.
		LAST_STRAIN.put(player.m_20148_(), round);
		channel.send(PacketDistributor.PLAYER.with(() -> player), new StrainMsg(round, blind));
	}

	public record StrainMsg(float strain, boolean blind)
	{
		public static void encode(StrainMsg m, FriendlyByteBuf buf)
		{
			buf.writeFloat(m.strain);
			buf.writeBoolean(m.blind);
		}

		public static StrainMsg decode(FriendlyByteBuf buf)
		{
			return new StrainMsg(buf.readFloat(), buf.readBoolean());
		}

		public static void handle(StrainMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ProvidenceView.accept(msg.strain(), msg.blind())));
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * The constructor argument order must match the `ModesMsg` fields. The third slot, `guarding`,
	 * is fed from `watching`, and `march` comes from `Legs.legsSteer`.
	 */
	public static void sendModes(ServerPlayer player)
	{
		if (channel == null) return;
		channel.send(PacketDistributor.PLAYER.with(() -> player),
			new ModesMsg(HandModes.breaking(player), HandModes.gathering(player),
				HandModes.watching(player), HandModes.building(player), Legs.legsSteer(player),
				HandModes.replacing(player), HandModes.toolGated(player)));
	}

	/**
	 * Client-side: wraps an action and its value for the server, and does nothing until the
	 * channel exists.
	 */
	public static void sendInput(int action, double value)
	{
		if (channel != null) channel.sendToServer(new InputMsg(action, value));
	}

	public record ModesMsg(boolean breaking, boolean gathering, boolean guarding, boolean building,
		boolean march, boolean replacing, boolean toolGated)
	{
		public static void encode(ModesMsg m, FriendlyByteBuf buf)
		{
			// Seven booleans in a fixed order. `decode` must read them in the same order.
			buf.writeBoolean(m.breaking);
			buf.writeBoolean(m.gathering);
			buf.writeBoolean(m.guarding);
			buf.writeBoolean(m.building);
			buf.writeBoolean(m.march);
			buf.writeBoolean(m.replacing);
			buf.writeBoolean(m.toolGated);
		}

		public static ModesMsg decode(FriendlyByteBuf buf)
		{
			return new ModesMsg(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
				buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
		}

		public static void handle(ModesMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientModes.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	public record DissectionMsg(int victim, int bearer, boolean active, int selected, int gripped,
		float strain, int snapHeld)
	{
		public static void encode(DissectionMsg m, FriendlyByteBuf buf)
		{
			buf.m_130130_(m.victim);
			buf.m_130130_(m.bearer);
			buf.writeBoolean(m.active);
			// Selected and gripped go out as signed bytes, so -1 for "none" survives the trip.
			buf.writeByte(m.selected);
			buf.writeByte(m.gripped);
			buf.writeFloat(m.strain);
			buf.m_130130_(m.snapHeld);
		}

		public static DissectionMsg decode(FriendlyByteBuf buf)
		{
			return new DissectionMsg(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readByte(),
				buf.readByte(), buf.readFloat(), buf.m_130242_());
		}

		public static void handle(DissectionMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> ClientDissection.accept(msg)));
			ctx.get().setPacketHandled(true);
		}
	}

	// ---- input actions ----
	public static final int ACTION_GRIP = 0;      // value unused
	public static final int ACTION_RELEASE = 2;   // value unused
	public static final int ACTION_STRUGGLE = 3;  // value unused
	public static final int ACTION_EXTEND = 4;    // value = reach delta, clamped to ±2
	public static final int ACTION_RIGHT = 5;     // value unused
	public static final int ACTION_GRIP_END = 7;  // value unused
	public static final int ACTION_MODE = 6;      // value = mode index (0 break / 1 gather / 2 guard / 3 build)
	public static final int ACTION_TAUNT = 8;     // value unused
	public static final int ACTION_OPTION = 9;    // value = which toggle (3 = replace, 0 = tool gate)
	public static final int ACTION_POWER = 10;    // value unused
	public static final int ACTION_TOOLS = 11;    // value unused: open the tools
	public static final int ACTION_WATCH_FOES = 12; // value = 1/0
	public static final int ACTION_WATCH_STYLE = 13; // value = 1/0: passive watching
	public static final int ACTION_MASS_STUCK = 14; // value unused
	public static final int ACTION_ALT = 15;      // value unused
	/**
	 * Example: role 2, entry 3 and 5 hands pack to 20305, which the handler splits back by
	 * division and remainder.
	 */
	public static final int ACTION_WHEEL_PICK = 16; // value struct: role*10000 + entry*100 + hands
	public static final int ACTION_WHEEL_POWER = 17; // value's sign steps the power up or down
	/**
	 * Example: first 1 and second 2 with a stored fraction part of 49 give 10249, which decodes to
	 * fraction 49 / 99, about 0.495.
	 */
	public static final int ACTION_ARM_HIT = 18;  // value struct: first*10000 + second*100 + fraction*99

	// ---- hand modes ----
	public static final int MODE_BREAK = 0;
	public static final int MODE_GATHER = 1;
	public static final int MODE_GUARD = 2;
	public static final int MODE_BUILD = 3;
	public static final int MODE_MARCH = 4;
	public static final int MODE_TOOLS = 5;

	// ---- move modes ----
	public static final int MOVE_NONE = 0;
	public static final int MOVE_PALM = 1;
	public static final int MOVE_PALM_BRAKE = 2;
	public static final int MOVE_SPRING_CHARGE = 3;
	public static final int MOVE_SPRING_FLY = 4;
	public static final int MOVE_OPEN_WHEEL = 5;

	public record InputMsg(int action, double value)
	{
		public static void encode(InputMsg msg, FriendlyByteBuf buf)
		{
			// `value` always travels as a double, even for the actions that ignore it.
			buf.m_130130_(msg.action);
			buf.writeDouble(msg.value);
		}

		public static InputMsg decode(FriendlyByteBuf buf)
		{
			return new InputMsg(buf.m_130242_(), buf.readDouble());
		}

		public static void handle(InputMsg msg, Supplier<NetworkEvent.Context> ctx)
		{
			// The whole body runs on the main thread, because game state is read and changed
			// inside it.
			ctx.get().enqueueWork(() -> {
				try
				{
					ServerPlayer sender = ctx.get().getSender();
					// A null sender is dropped without effect.
					if (sender == null) return;
					// These actions work without hands.
					if (msg.action() == ACTION_STRUGGLE) { Reach.struggle(sender); return; }
					// Any nonzero value turns watching on, so 2 acts the same as 1.
					if (msg.action() == ACTION_WATCH_FOES) { HandModes.watchFoes(sender, msg.value() != 0); return; }
					if (msg.action() == ACTION_WATCH_STYLE) { HandModes.watchPassive(sender, msg.value() != 0); return; }
					if (msg.action() == ACTION_ARM_HIT)
					{
						// The double is truncated to a long before being split. Example: 10249
						// gives 1 from /10000, 2 from /100 % 100, and 49 / 99 from % 100.
						long packed = (long) msg.value();
						Severing.struck(sender, (int) (packed / 10000), (int) (packed / 100 % 100), (packed % 100) / 99f);
						return;
					}
					// Every action in the switch below requires hands. Players without them are
					// ignored silently.
					if (!SlothAuthority.hasHands(sender)) return;
					// Unknown action codes match no case and do nothing.
					switch (msg.action())
					{
						// Handlers are tried in a fixed order and the first that takes the grip
						// ends it: mass grab, then a palm strike, then recalling walls while
						// holding the reach, and finally a plain grip.
						case ACTION_GRIP -> {
							// Inside an arrow case, `break` leaves the switch, skipping the
							// fallbacks.
							if (MassGrab.grip(sender, true)) break;
							var palm = HandPool.of(sender).find(PalmJob.class);
							if (palm != null && palm.strike(sender)) break;
							// a grip while holding the reach recalls the walls
							if (Reach.holdingReach(sender)) { Reach.recallWalls(sender); break; }
							Reach.grip(sender);
						}
						case ACTION_RELEASE -> Reach.releaseAll(sender);
						// The mass grab gets the release first, and the reach hears it only when
						// the mass grab declines.
						case ACTION_GRIP_END -> {
							if (!MassGrab.grip(sender, false)) Reach.gripEnd(sender);
						}
						// The chain for this click: cancel a spring, then a mass right-click,
						// clear an active dig box in break or build mode, punch, anchor while
						// squeezing, and otherwise start a dissection.
						case ACTION_RIGHT -> {
							if (SpringJob.cancel(sender)) break;
							if (MassGrab.right(sender)) break;
							// with a dig box started in break or build mode, the click clears it;
							// otherwise punch, anchor or start a dissection
							if ((HandModes.breaking(sender) || HandModes.building(sender))
								&& Digs.of(sender).stage != 0) Digs.clear(sender);
							else if (Providence.punch(sender)) break;
							else
							{
							// Logs the reach state right before choosing between anchoring and
							// dissection.
							Hands.Hand working = Reach.working(sender);
							AutoLogs.info(SlothMod.LOGGER,
								"[dissection] right click: squeezing={} working={} grasped={} anchored={}",
								Reach.squeezing(sender), working == null ? "none" : String.valueOf(working.state),
								Reach.grasped(sender).size(), Reach.anchoredCount(sender));
							// An anchor is tried only while squeezing. If it fails, the click
							// falls through to starting a dissection.
							if (Reach.squeezing(sender) && Reach.anchor(sender)) break;
							Dissection.start(sender);
							}
						}
						// The client's reach delta is clamped to -2..2. Example: 7.5 becomes 2.
						case ACTION_EXTEND -> Reach.extend(sender, Math.max(-2, Math.min(2, msg.value())));
						case ACTION_MODE -> {
							// Only 0 to 3 toggle a mode. Any other value toggles nothing, yet the
							// flags are still sent back.
							int m = (int) msg.value();
							if (m == MODE_BREAK) HandModes.toggleBreak(sender);
							else if (m == MODE_GATHER) HandModes.toggleGather(sender);
							else if (m == MODE_GUARD) HandModes.toggleGuard(sender);
							else if (m == MODE_BUILD) HandModes.toggleBuild(sender);
							sendModes(sender); // echo the authoritative flags back
						}
						case ACTION_TAUNT -> Taunt.taunt(sender);
						case ACTION_OPTION -> {
							// Only 3 and 0 toggle anything. The flags are sent back in every case.
							int which = (int) msg.value();
							if (which == MODE_BUILD) HandModes.toggleReplace(sender);
							else if (which == MODE_BREAK) HandModes.toggleToolGate(sender);
							sendModes(sender);
						}
						case ACTION_POWER -> Powers.use(sender);
						case ACTION_TOOLS -> Tools.open(sender);
						case ACTION_MASS_STUCK -> Legs.massStuck(sender);
						case ACTION_ALT -> Strike.alt(sender);
						// Example: 20305 splits into role 2, entry 3 and hands 5 before reaching
						// `pick`.
						case ACTION_WHEEL_PICK -> { int packed = (int) msg.value();
							pick(sender, packed / 10000, (packed / 100) % 100, packed % 100); }
						// Only the sign is used: positive steps up, negative steps down, and 0
						// passes 0.
						case ACTION_WHEEL_POWER -> Strike.power(sender, (int) Math.signum(msg.value()));
					}
				}
				catch (Throwable t)
				{
					// Log it here: an exception thrown in enqueued work would otherwise go unseen.
					SlothMod.LOGGER.error("Sloth input {} blew up - the packet future would have swallowed this whole",
						msg.action(), t);
				}
			});
			// Marked handled right away on the network thread. Errors from the queued work are
			// caught and logged inside it instead.
			ctx.get().setPacketHandled(true);
		}
	}

	/**
	 * Goes to the victim only, in the `StruggleMsg` layout.
	 */
	public static void sendStruggle(ServerPlayer victim, int phase, int key, int left, int window, int meter)
	{
		if (channel == null) return;
		channel.send(PacketDistributor.PLAYER.with(() -> victim),
			new StruggleMsg(phase, key, left, window, meter));
	}

	/**
	 * Client-side counterpart of `sendInput`, used for struggle key presses.
	 */
	public static void sendStrugglePress(int key)
	{
		if (channel != null) channel.sendToServer(new StrugglePress(key));
	}

}
