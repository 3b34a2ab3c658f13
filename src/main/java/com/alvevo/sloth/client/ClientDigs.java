/*
 * Holds the fields of the last DigBoxMsg for client code to read through its getters. forget()
 * puts stage, the corners and top back to their defaults.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.SlothNetwork;

import net.minecraft.core.BlockPos;

/** The dig box the server last sent: its stage, corners, top and how far it has been pushed. */
public final class ClientDigs
{
	/**
	 * Stage 0 is the value before any message arrives and after forget().
	 */
	private static int stage = 0;
	private static BlockPos first = BlockPos.f_121853_;
	private static BlockPos second = BlockPos.f_121853_;
	private static int top;
	private static float pushed = 4.0f;

	private ClientDigs()
	{
	}

	public static void accept(SlothNetwork.DigBoxMsg msg)
	{
		stage = msg.stage();
		first = msg.first();
		second = msg.second();
		top = msg.top();
		pushed = msg.pushed();
	}

	public static int stage()
	{
		return stage;
	}

	public static BlockPos first()
	{
		return first;
	}

	public static BlockPos second()
	{
		return second;
	}

	public static int top()
	{
		return top;
	}

	public static float pushed()
	{
		return pushed;
	}

	/**
	 * pushed is not reset here, so it keeps the last received value.
	 */
	public static void forget()
	{
		stage = 0;
		first = BlockPos.f_121853_;
		second = BlockPos.f_121853_;
		top = 0;
	}
}
