package com.alvevo.sloth;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * The stand-in host for the tests: started once per test JVM, as the README's start does, and
 * played by typed lines. Each test takes a fresh world with the player logged in again; what the
 * host prints is kept so that tests can read the chat, action bar and screen lines.
 */
final class Host {
    static final Main GAME;
    private static final List<String> PRINTED = new ArrayList<>();

    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public void flush() {
                String text = toString(StandardCharsets.UTF_8);
                reset();
                console.print(text);
                PRINTED.addAll(Arrays.asList(text.split("\\R")));
            }
        }, true, StandardCharsets.UTF_8));
        GAME = new Main();
    }

    private Host() {
    }

    /** A new world: the players log out, a new server starts, and the player joins it. */
    static ServerPlayer fresh() {
        GAME.client.leave();
        for (ServerPlayer p : List.copyOf(GAME.server.m_6846_().m_11314_())) GAME.server.logout(p);
        GAME.server = new MinecraftServer(Main.NAME);
        GAME.join(null);
        PRINTED.clear();
        return GAME.player;
    }

    /** A second player joins the world on a connection of its own, with no client playing it. */
    static ServerPlayer join(String name) {
        GAME.play("join " + name);
        return GAME.server.m_6846_().byName(name);
    }

    /** Loads the entity's dice: every roll of its random source comes up 0, for what the game leaves to chance. */
    static void loaded(Entity e) {
        try {
            Field dice = RandomSource.class.getDeclaredField("random");
            dice.setAccessible(true);
            dice.set(e.m_217043_(), new Random() {
                @Override
                public int nextInt(int bound) { return 0; }

                @Override
                public double nextDouble() { return 0; }
            });
        } catch (ReflectiveOperationException bad) {
            throw new IllegalStateException(bad);
        }
    }

    /** Lines typed on the host's standard input. */
    static void play(String... lines) {
        for (String line : lines) GAME.play(line);
    }

    /** Dev looks along +z and walks about two blocks ahead of the spawn, where a joined player stands. */
    static void walkAhead() {
        play("look 0 0", "key key.forward down", "tick 15", "key key.forward up", "tick 5");
    }

    static ServerPlayer player() {
        return GAME.player;
    }

    static ServerLevel level() {
        return GAME.server.overworld();
    }

    /** The printed lines that contain the text. */
    static List<String> printed(String text) {
        return PRINTED.stream().filter(line -> line.contains(text)).toList();
    }

    /** The entities of that class in the world, but the player. */
    static <T extends Entity> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity e : level().all()) if (type.isInstance(e) && e != player()) found.add(type.cast(e));
        return found;
    }
}
