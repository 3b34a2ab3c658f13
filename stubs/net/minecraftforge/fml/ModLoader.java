/*
 * Stand-in for Forge 1.20.1 (not served): FML's mod loading, run once by the host's main.
 */
package net.minecraftforge.fml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.config.SimpleToml;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final Pattern MOD_ID = Pattern.compile("^modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private record LoadedMod(String id, IEventBus bus, FMLJavaModLoadingContext context) {
    }

    private record Found(Map<String, Class<?>> mods, Map<String, Path> modRoots, Map<Class<?>, Path> subscribers) {
    }

    /** The physical side given to loadMods; null before. */
    static volatile Dist side;
    private static final List<LoadedMod> MODS = new CopyOnWriteArrayList<>();

    private ModLoader() {
    }

    /** Discovers, constructs and sets up every mod on the class path, dependencies first. */
    public static synchronized void loadMods(Dist physicalSide) {
        if (side != null) {
            throw new IllegalStateException("Mods are already loaded");
        }
        side = physicalSide;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        loader = loader != null ? loader : ModLoader.class.getClassLoader();
        Map<String, Set<String>> declared = readModsTomls(loader);
        Found found = scan(loader);
        // A dependency with an @Mod class on the class path but no mods.toml of its own (the authcore replacement) loads too.
        for (Set<String> dependencies : List.copyOf(declared.values())) {
            dependencies.stream().filter(found.mods()::containsKey).forEach(id -> declared.putIfAbsent(id, new LinkedHashSet<>()));
        }
        List<String> order = new ArrayList<>();
        for (String id : sort(declared)) {
            if (found.mods().containsKey(id)) {
                order.add(id);
            } else {
                LOGGER.warn("Mod {} is in a mods.toml but has no @Mod class in a class path folder; not loaded", id);
            }
        }
        ModList.get().loaded.addAll(List.of("forge", "minecraft"));
        ModList.get().loaded.addAll(order);

        // FML constructs mods in parallel on worker threads; here each mod is constructed in turn,
        // in dependency order, on the calling thread.
        for (String id : order) {
            EventBus bus = new EventBus();
            LoadedMod mod = new LoadedMod(id, bus, new FMLJavaModLoadingContext(bus));
            MODS.add(mod);
            ModLoadingContext.setActive(id, mod.context());
            construct(id, found.mods().get(id), mod.context());
            for (Map.Entry<Class<?>, Path> subscriber : found.subscribers().entrySet()) {
                Mod.EventBusSubscriber annotation = subscriber.getKey().getAnnotation(Mod.EventBusSubscriber.class);
                boolean ours = annotation.modid().isEmpty()
                        ? subscriber.getValue().equals(found.modRoots().get(id)) : annotation.modid().equals(id);
                if (ours && Arrays.asList(annotation.value()).contains(physicalSide)) {
                    annotation.bus().bus().get().register(subscriber.getKey());
                }
            }
        }
        ModLoadingContext.setActive(null, null);

        // FML loads SERVER configs per world when a server starts; this stub loads them here,
        // together with the client and common ones.
        loadConfigs();
        for (ResourceKey<?> registry : ForgeRegistries.keys()) {
            postModBusEvent(new RegisterEvent(registry));
        }
        setup(FMLCommonSetupEvent::new);
        // FML posts a dedicated-server setup event on the server side; this stub posts no setup
        // event beyond common setup there.
        if (physicalSide == Dist.CLIENT) {
            setup(FMLClientSetupEvent::new);
        }
    }

    /** Posts the event on every mod's bus, in load order, with that mod as the active context. */
    public static void postModBusEvent(Event event) {
        try {
            for (LoadedMod mod : MODS) {
                ModLoadingContext.setActive(mod.id(), mod.context());
                mod.bus().post(event);
            }
        } finally {
            ModLoadingContext.setActive(null, null);
        }
    }

    /** Mod id -> its dependencies (not forge or minecraft), from every META-INF/mods.toml. */
    private static Map<String, Set<String>> readModsTomls(ClassLoader loader) {
        Map<String, Set<String>> mods = new LinkedHashMap<>();
        Map<String, Set<String>> dependencies = new HashMap<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            for (URL toml : Collections.list(tomls)) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
                    String section = "";
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        line = line.trim();
                        if (line.startsWith("[")) {
                            section = line.replaceAll("[\\[\\]\\s]", "");
                            continue;
                        }
                        // Unlike FML's full TOML parse, only lines beginning modId = "..." count,
                        // so single-quoted ids or ids in inline tables are not seen.
                        Matcher id = MOD_ID.matcher(line);
                        if (!id.find()) {
                            continue;
                        }
                        if (section.equals("mods")) {
                            mods.putIfAbsent(id.group(1), new LinkedHashSet<>());
                        } else if (section.startsWith("dependencies.") && !Set.of("forge", "minecraft").contains(id.group(1))) {
                            // Unlike FML, mandatory, versionRange and ordering are ignored: every
                            // listed dependency other than forge and minecraft is sorted before
                            // its mod.
                            dependencies.computeIfAbsent(section.substring("dependencies.".length()), k -> new LinkedHashSet<>())
                                    .add(id.group(1));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mods.forEach((id, deps) -> deps.addAll(dependencies.getOrDefault(id, Set.of())));
        return mods;
    }

    /** Mod ids with each mod's dependencies before it; otherwise in discovery order. */
    private static List<String> sort(Map<String, Set<String>> mods) {
        List<String> out = new ArrayList<>();
        Set<String> visiting = new HashSet<>();
        for (String id : mods.keySet()) {
            visit(id, mods, visiting, out);
        }
        return out;
    }

    private static void visit(String id, Map<String, Set<String>> mods, Set<String> visiting, List<String> out) {
        if (out.contains(id)) {
            return;
        }
        if (!visiting.add(id)) {
            throw new IllegalStateException("Mod dependency cycle through " + id);
        }
        for (String dependency : mods.get(id)) {
            if (mods.containsKey(dependency)) {
                visit(dependency, mods, visiting, out);
            } else {
                // FML stops loading on a missing mandatory dependency; this stub only warns and
                // still loads the mod.
                LOGGER.warn("Mod {} depends on {}, which is not present", id, dependency);
            }
        }
        visiting.remove(id);
        out.add(id);
    }

    /** @Mod and @Mod.EventBusSubscriber classes; only the class loader's folders are scanned, not jars. */
    private static Found scan(ClassLoader loader) {
        Map<String, Class<?>> mods = new HashMap<>();
        Map<String, Path> modRoots = new HashMap<>();
        Map<Class<?>, Path> subscribers = new LinkedHashMap<>();
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(""))) {
                if (url.getProtocol().equals("file")) roots.add(Path.of(url.toURI()));
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("class path folders unreadable", e);
        }
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class")).sorted()::iterator) {
                    String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    if (!bytes.contains(MOD_DESC) && !bytes.contains(SUBSCRIBER_DESC)) {
                        continue;
                    }
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    Class<?> cls;
                    try {
                        // Loaded, not initialised: static initialisers run only when the mod constructs or events arrive.
                        cls = Class.forName(name, false, loader);
                        Mod mod = cls.getAnnotation(Mod.class);
                        if (mod != null && mods.putIfAbsent(mod.value(), cls) == null) {
                            modRoots.put(mod.value(), root);
                        }
                        if (cls.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                            subscribers.put(cls, root);
                        }
                    } catch (ReflectiveOperationException | LinkageError unloadable) {
                        LOGGER.debug("Skipping {}: {}", name, unloadable.toString());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new Found(mods, modRoots, subscribers);
    }

    private static void construct(String id, Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            Constructor<?> withContext = Arrays.stream(modClass.getDeclaredConstructors())
                    .filter(c -> Arrays.equals(c.getParameterTypes(), new Class<?>[] {FMLJavaModLoadingContext.class}))
                    .findFirst().orElse(null);
            Constructor<?> constructor = withContext != null ? withContext : modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            if (withContext != null) {
                constructor.newInstance(context);
            } else {
                constructor.newInstance();
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to create mod instance of " + id, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Mod " + id + " has no usable constructor", e);
        }
    }

    /** Loads every registered config (all types, on either side) from config/<file>, defaults where absent. */
    private static void loadConfigs() {
        for (ModConfig config : List.copyOf(ModLoadingContext.CONFIGS)) {
            Path file = Path.of("config", config.getFileName());
            Map<String, Object> read = Map.of();
            if (Files.isRegularFile(file)) {
                try {
                    read = SimpleToml.read(file);
                } catch (IOException e) {
                    LOGGER.warn("Cannot read {}, using defaults", file, e);
                }
            }
            config.getSpec().acceptConfig(read, file);
        }
    }

    /** Posts the setup event on every mod bus, then runs the enqueued work in order on this thread. */
    private static void setup(Function<List<Runnable>, Event> newEvent) {
        // FML posts setup events to mods in parallel on worker threads; here each bus receives the
        // event in load order on the calling thread, and enqueued work runs only after every bus
        // has seen it.
        List<Runnable> work = new ArrayList<>();
        for (LoadedMod mod : MODS) {
            ModLoadingContext.setActive(mod.id(), mod.context());
            try {
                mod.bus().post(newEvent.apply(work));
            } finally {
                ModLoadingContext.setActive(null, null);
            }
        }
        RuntimeException failed = null;
        for (int i = 0; i < work.size(); i++) {
            try {
                work.get(i).run();
            } catch (RuntimeException | Error e) {
                LOGGER.error("Enqueued setup work failed", e);
                failed = failed == null ? new RuntimeException("Enqueued setup work failed", e) : failed;
                if (failed.getCause() != e) {
                    failed.addSuppressed(e);
                }
            }
        }
        if (failed != null) {
            throw failed;
        }
    }
}
