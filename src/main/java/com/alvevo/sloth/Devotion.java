/*
 * Holds one player's quest state: four pages, a short history of drawn quests, pending outcomes
 * and a count of lost hands that regrows. tick must be called every tick; it regrows hands, counts
 * down the wait on finished pages, draws quests onto empty pages, and fails pages whose time runs
 * out, drawing a replacement at once. report adds progress and finishes quests, while give,
 * withdraw and hold let outside code place, remove or pause one specific quest. Results pile up in
 * outcomes until drain hands them over, and savedIds, savedNumbers and restore round-trip the
 * state.
 */
package com.alvevo.sloth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Quests Sloth sets the player: four pages, each holding one timed quest. Failing a quest
 * costs hands, which regrow over time; finishing one gives hands back.
 */
public final class Devotion {
    /** Number of quest pages. */
    public static final int ROWS = 4;
    /** Time limit in ticks, by tier. */
    private static final int[] LIMIT = { 0, 24000, 36000, 48000, 48000 };
    /** Madness gained on success, by tier. */
    private static final int[] PAYS = { 0, 15, 30, 50, 80 };
    /** Madness lost on failure, by tier. */
    private static final int[] COSTS = { 0, 20, 40, 70, 50 };
    /** Hands lost on failure and given back on success, by tier. */
    private static final int[] HANDS_LOST = { 0, 1, 2, 3, 4 };
    /** How many recently drawn quests are not drawn again. */
    private static final int NOT_AGAIN_WITHIN = 8;
    /** Ticks a finished quest stays on its page. */
    public static final int WAIT_AFTER_DONE = 1200;
    /** Ticks to regrow one lost hand. */
    public static final int REGROW = 6000;

    public static final int WARN_AT = 1200;

    /** Tier from which success gives back every lost hand. */
    private static final int BOUNTY_TIER = 4;

    /**
     * A quest: its id, what counts for it, the goal, its tier, the first stage it may be drawn at,
     * whether reports add up or only the best counts, and its time limit in ticks.
     */
    public record Quest(String id, Kind kind, int goal, int tier, int stage, boolean sums, int limit) {
        /** Uses the tier's time limit. */
        Quest(String id, Kind kind, int goal, int tier, int stage, boolean sums) {
            // tier indexes LIMIT directly, so it must be between 0 and 4.
            this(id, kind, goal, tier, stage, sums, LIMIT[tier]);
        }
    }

    /**
     * report matches quests by kind, and several quests may share one kind, as cut and three_cuts
     * share DISSECT.
     */
    public enum Kind {
        PLANT_FINGER,
        HOLD_AT_ONCE,
        DISSECT,
        ENDURE_FIT,
        HOLD_LONG,
        KILL_HELD,
        CARRY,
        DROP,
        WALL,
        TEAR,
        FINGERS_ALIVE,
        WAKE_IN_HOST,
        BLEED,
        VILLAGER,
        PACK,
        MARCH_KILL,
        NO_REST,
        NIGHT_KILL,
        DROWN,
        BURN,
        SWARM_TARGETS,
        SWARM_FISTS,
        COLOSSUS_TARGETS,
        COLOSSUS_HELD,
        LEGION_KILL,
        TRAMPLE,
        GOLEM,
        BOSS,
        BOUNTY;
    }

    /** Every quest; saves store their ids. */
    public static final List<Quest> ALL = List.of(
        new Quest("grip",         Kind.HOLD_AT_ONCE,    5, 2, 1, false),
        new Quest("hold_long",    Kind.HOLD_LONG,      30, 1, 1, false),
        new Quest("crush",        Kind.KILL_HELD,       1, 2, 1, true),
        new Quest("carry",        Kind.CARRY,          50, 1, 1, false),
        new Quest("drop",         Kind.DROP,            1, 1, 1, true),
        new Quest("wall",         Kind.WALL,            1, 1, 1, true),
        new Quest("tear",         Kind.TEAR,            1, 2, 1, true),
        new Quest("finger",       Kind.PLANT_FINGER,    1, 1, 1, true),
        new Quest("two_fingers",  Kind.FINGERS_ALIVE,   2, 2, 2, false),
        new Quest("wake",         Kind.WAKE_IN_HOST,    1, 3, 2, true),
        new Quest("cut",          Kind.DISSECT,         1, 2, 1, true),
        new Quest("three_cuts",   Kind.DISSECT,         3, 3, 2, true),
        new Quest("fit",          Kind.ENDURE_FIT,      1, 1, 1, true),
        new Quest("bleed",        Kind.BLEED,           3, 1, 1, true),
        new Quest("villagers",    Kind.VILLAGER,        3, 2, 1, true),
        new Quest("pack",         Kind.PACK,            5, 1, 1, false),
        new Quest("march_kill",   Kind.MARCH_KILL,      3, 1, 1, true),
        new Quest("no_rest",      Kind.NO_REST,       400, 2, 1, false, 48000),
        new Quest("night_hunt",   Kind.NIGHT_KILL,     10, 1, 1, true),
        new Quest("drown",        Kind.DROWN,           1, 2, 1, true),
        new Quest("burn",         Kind.BURN,            1, 2, 1, true),
        new Quest("swarm3",       Kind.SWARM_TARGETS,   3, 2, 1, false),
        new Quest("swarm15",      Kind.SWARM_FISTS,    15, 2, 2, false),
        new Quest("colossus3",		Kind.COLOSSUS_TARGETS,		3, 2, 2, false),
        new Quest("colossus_held",	Kind.COLOSSUS_HELD,		1, 2, 2, true),
        new Quest("legion5",      Kind.LEGION_KILL,    5, 3, 3, true),
        new Quest("trample",      Kind.TRAMPLE,         1, 2, 3, true),
        new Quest("golem",        Kind.GOLEM,           1, 3, 2, true),
        new Quest("boss",         Kind.BOSS,            1, 3, 3, true),
        new Quest("bounty",       Kind.BOUNTY,          1, 4, 99, true)
    );

    /** Index of the bounty quest, the last one; only ever given, never drawn. */
    public static final int BOUNTY = ALL.size() - 1;

    /** Result of a finished or failed quest. */
    public record Outcome(int quest, boolean done, int madness, int hands) {}

    private static final class Page {
        /**
         * progress counts toward the goal and left is ticks remaining. wait > 0 marks a finished
         * quest still shown on its page, and every lookup treats such a page as not running.
         */
        int quest = -1, progress, left, wait;    // quest -1 = empty page
    }

    private final Page[] pages = new Page[ROWS];
    /**
     * Indexes of the last 8 drawn quests, oldest first; quests placed by give are not recorded.
     */
    private final ArrayDeque<Integer> recent = new ArrayDeque<>();
    /**
     * Filled by fail and report, and emptied by drain and reset.
     */
    private final List<Outcome> outcomes = new ArrayList<>();
    /**
     * lost is the number of hands now missing; regrow counts ticks toward returning the next one.
     */
    private int lost, regrow;

    // Filter on which quests may be drawn.
    public Predicate<Quest> allowed = question -> true;

    public Devotion() {
        for (int i = 0; i < ROWS; i++) pages[i] = new Page();
    }
    /** Advances all pages by one tick. */
    public void tick(int stage, boolean awake, Random random) {
        // This runs while asleep too. With 3 hands lost, all return after 18000 ticks. regrow is
        // not cleared when report gives hands back, so a partial count carries over to the next
        // loss.
        if (lost > 0 && ++regrow >= REGROW) {            // one hand back every REGROW ticks
            lost--;
            regrow = 0;
        }
        if (!awake) return;                              // quests only run while awake
        for (Page page : pages) {
            if (page.wait > 0) {
                // When wait reaches zero the page empties, and a new quest is drawn on the next
                // tick, not this one.
                if (--page.wait == 0) page.quest = -1;
            } else if (page.quest < 0) {
                draw(page, stage, random);
            } else if (--page.left <= 0) {
                fail(page, stage, random);
            }
        }
    }

    private void draw(Page page, int stage, Random random) {
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < ALL.size(); i++) {
            // Candidates must not be above the current stage, must pass allowed, and must be
            // neither recent nor running. The bounty's stage of 99 keeps it out of draws below
            // stage 99.
            if (ALL.get(i).stage() <= stage && allowed.test(ALL.get(i))
                    && !recent.contains(i) && !onAPage(i)) open.add(i);
        }
        // With no candidates the page stays empty, and tick tries again on the next tick.
        if (open.isEmpty()) return;

        int quest = open.get(random.nextInt(open.size()));
        page.quest = quest;
        page.progress = 0;
        page.left = ALL.get(quest).limit();
        page.wait = 0;

        // Only the last 8 are kept, so drawing a ninth quest makes the oldest one drawable again.
        recent.addLast(quest);
        while (recent.size() > NOT_AGAIN_WITHIN) recent.removeFirst();
    }

    private boolean onAPage(int quest) {
        // Finished pages do not count, so a quest shown as finished can be drawn again unless it
        // is still in recent.
        for (Page page : pages) if (page.quest == quest && page.wait == 0) return true;
        return false;
    }

    private void fail(Page page, int stage, Random random) {
        int tier = ALL.get(page.quest).tier();
        // Example: a tier 3 failure adds 3 lost hands and records -70 madness and -3 hands.
        lost += HANDS_LOST[tier];
        outcomes.add(new Outcome(page.quest, false, -COSTS[tier], -HANDS_LOST[tier]));
        page.quest = -1;
        page.progress = 0;
        draw(page, stage, random);                       // a new quest at once
    }

    /** Counts progress on every running quest of the kind; reaching the goal finishes it. */
    public void report(Kind kind, int amount) {
        for (Page page : pages) {
            // Empty and finished pages are skipped, so a finished quest takes no more progress.
            if (page.quest < 0 || page.wait > 0) continue;
            Quest quest = ALL.get(page.quest);
            if (quest.kind() != kind) continue;

            // Summing quests add each amount, and the others keep the best single report. For grip
            // (goal 5), reports of 3 and then 4 leave progress at 4, not 7.
            page.progress = quest.sums() ? page.progress + amount : Math.max(page.progress, amount);
            if (page.progress < quest.goal()) continue;

            // Progress is capped at the goal, and every running page of this kind is settled in
            // the same call.
            page.progress = quest.goal();
            page.wait = WAIT_AFTER_DONE;
            // Example: with 5 hands lost, a tier 2 success returns 2 and the tier 4 bounty returns
            // all 5; with only 1 lost, the tier 2 success returns 1.
            int back = quest.tier() >= BOUNTY_TIER ? lost : HANDS_LOST[quest.tier()];   // the top tier gives back every hand
            back = Math.min(back, lost);
            lost -= back;                                // no more back than was lost
            outcomes.add(new Outcome(page.quest, true, PAYS[quest.tier()], back));
        }
    }

    /** Outcomes since the last call. */
    public List<Outcome> drain() {
        // Returns an empty immutable list when nothing is pending, and otherwise a copy, so later
        // outcomes never appear in a list already handed out.
        if (outcomes.isEmpty()) return List.of();
        List<Outcome> out = new ArrayList<>(outcomes);
        outcomes.clear();
        return out;
    }

    /**
     * Puts the quest on a free or finished page, else on the one with least time left.
     * False if the quest is already running or no page can take it.
     */
    public boolean give(int quest) {
        // A running quest is refused, but one shown as finished can be given again.
        for (Page page : pages) if (page.quest == quest && page.wait == 0) return false;

        Page chosen = null;
        for (Page page : pages) {
            if (page.quest == BOUNTY && page.wait == 0) continue;    // a running bounty is never replaced
            // The first empty or finished page is taken at once. Otherwise the running page with
            // the least time left is replaced, and its quest is dropped with no outcome.
            if (page.quest < 0 || page.wait > 0) {
                chosen = page;
                break;
            }
            if (chosen == null || page.left < chosen.left) chosen = page;
        }
        // Stays null only when every page holds a running bounty.
        if (chosen == null) return false;

        chosen.quest = quest;
        chosen.progress = 0;
        chosen.left = ALL.get(quest).limit();
        // Unlike draw, give does not add the quest to recent.
        chosen.wait = 0;
        return true;
    }

    /** Removes the running quest without any outcome. */
    public void withdraw(int quest) {
        // Records no outcome and changes no hands; the freed page is drawn on the next awake tick.
        for (Page page : pages)
            if (page.quest == quest && page.wait == 0) {
                page.quest = -1;
                page.progress = 0;
            }
    }

    /** Gives the running quest one tick back, stopping its clock for this tick. */
    public void hold(int quest) {
        for (Page page : pages)
            if (page.quest == quest && page.wait == 0) page.left++;
    }

    /** Whether the quest is running on a page. */
    public boolean isOpen(int quest) { return onAPage(quest); }

    /** Ticks left on the running quest, or 0 if it isn't running. */
    public int leftOn(int quest) {
        // A running quest with 0 left also returns 0, so the two cases look alike.
        for (Page page : pages)
            if (page.quest == quest && page.wait == 0) return page.left;
        return 0;
    }

    /** Fails the quest running on the row now. */
    public void failRow(int row, int stage, Random random) {
        Page page = pages[row];
        // Empty and finished rows are ignored; row must lie between 0 and ROWS - 1.
        if (page.quest >= 0 && page.wait == 0) fail(page, stage, random);
    }

    /** Clears all pages, history, outcomes and lost hands. */
    public void reset() {
        // allowed is left as it is.
        for (Page page : pages) {
            page.quest = -1;
            page.progress = 0;
            page.left = 0;
            page.wait = 0;
        }
        recent.clear();
        outcomes.clear();
        lost = 0;
        regrow = 0;
    }

    /** Sets the number of lost hands, never below zero. */
    public void setLost(int hands) { lost = Math.max(0, hands); }

    /**
     * row must lie between 0 and ROWS - 1; done is the same test as waiting(row) > 0.
     */
    public int quest(int row) { return pages[row].quest; }
    public int progress(int row) { return pages[row].progress; }
    public int left(int row) { return pages[row].left; }
    public int waiting(int row) { return pages[row].wait; }
    public boolean done(int row) { return pages[row].wait > 0; }
    public int lostHands() { return lost; }

    /** The quest's index by id, or -1 if unknown. */
    public static int indexOf(String id) {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id().equals(id)) return i;

        return -1;
    }
    /** Quest id of each row for saving; empty for an empty page. */
    public String[] savedIds() {
        String[] ids = new String[ROWS];
        for (int i = 0; i < ROWS; i++)
            ids[i] = pages[i].quest < 0 ? "" : ALL.get(pages[i].quest).id();
        return ids;
    }
    /** Progress, left and wait of each row, then lost hands and regrow ticks. */
    public int[] savedNumbers() {
        // With ROWS at 4, slots 0 to 11 hold progress, left and wait for each row (row 2 at 6, 7
        // and 8), slot 12 holds lost and slot 13 holds regrow.
        int[] numbers = new int[ROWS * 3 + 2];
        for (int i = 0; i < ROWS; i++) {
            numbers[i * 3] = pages[i].progress;
            numbers[i * 3 + 1] = pages[i].left;
            numbers[i * 3 + 2] = pages[i].wait;
        }
        numbers[ROWS * 3] = lost;
        numbers[ROWS * 3 + 1] = regrow;
        return numbers;
    }
    public void restore(String[] ids, int[] numbers) {
        // Mismatched lengths leave the whole state unchanged; recent and outcomes are never
        // touched here.
        if (numbers.length != ROWS * 3 + 2 || ids.length != ROWS) return;
        for (int i = 0; i < ROWS; i++) {
            // indexOf gives -1 for any id not in ALL, so such a row restores as an empty page,
            // though its numbers are still copied.
            pages[i].quest = indexOf(ids[i]);
            pages[i].progress = numbers[i * 3];
            pages[i].left = numbers[i * 3 + 1];
            pages[i].wait = numbers[i * 3 + 2];
        }
        lost = numbers[ROWS * 3];
        regrow = numbers[ROWS * 3 + 1];
    }
}
