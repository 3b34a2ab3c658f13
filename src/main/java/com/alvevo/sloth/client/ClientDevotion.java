/*
 * Static client mirror of the four devotion quest rows, filled by accept() and reset by forget().
 * The static initializer calls forget(), so every row starts empty, with quest at -1.
 */
package com.alvevo.sloth.client;

import com.alvevo.sloth.Devotion;
import com.alvevo.sloth.SlothNetwork;

/** The client's copy of its devotion quests, one row each. How far along a row is reads off
 * {@code progress[row] / goal(row)}; a row without a quest holds -1 in {@code quest}. */
public final class ClientDevotion
{
	/**
	 * quest holds an index into Devotion.ALL.
	 */
	public static final int[] quest = new int[4];
	public static final int[] progress = new int[4];
	/** Ticks left on the row's quest. */
	public static final int[] left = new int[4];
	/** Ticks the row is still waiting, 0 when it is not. */
	public static final int[] waiting = new int[4];
	public static int lost;
	public static String named = "";

	static
	{
		forget();
	}

	private ClientDevotion()
	{
	}

	public static void accept(SlothNetwork.DevotionMsg msg)
	{
		// Copies at most four rows. Rows past the message's length keep their old values.
		for (int i = 0; i < 4 && i < msg.quest().length; i++)
		{
			quest[i] = msg.quest()[i];
			progress[i] = msg.progress()[i];
			left[i] = msg.left()[i];
			waiting[i] = msg.waiting()[i];
		}
		lost = msg.lost();
		named = msg.named();
	}

	/** Whether any quest that is not waiting has at most a minute (1200 ticks) left. */
	public static boolean urgent()
	{
		for (int i = 0; i < 4; i++)
			if (quest[i] >= 0 && waiting[i] == 0 && left[i] > 0 && left[i] <= 1200)
				return true;
		return false;
	}

	public static int goal(int row)
	{
		// An empty row reports a goal of 0.
		return quest[row] < 0 ? 0 : Devotion.ALL.get(quest[row]).goal();
	}

	public static void forget()
	{
		for (int i = 0; i < 4; i++)
		{
			quest[i] = -1;
			progress[i] = 0;
			left[i] = 0;
			waiting[i] = 0;
		}
		lost = 0;
		named = "";
	}
}
