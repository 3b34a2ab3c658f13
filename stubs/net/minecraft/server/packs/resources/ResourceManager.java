/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the resources of one pack type (assets for
 * the client, data for the server), found in the class path's folders.
 */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public static final ResourceManager ASSETS = new ResourceManager("assets");
    public static final ResourceManager DATA = new ResourceManager("data");

    private final String type;

    private ResourceManager(String type) {
        this.type = type;
    }

    private Stream<Path> roots() {
        try {
            // Only class path entries with the file protocol are searched, so resources inside
            // jars are never found. Minecraft also reads packs from jars.
            return Collections.list(ResourceManager.class.getClassLoader().getResources(type)).stream()
                    .filter(url -> url.getProtocol().equals("file")).map(ResourceManager::path);
        } catch (IOException broken) {
            throw new UncheckedIOException(broken);
        }
    }

    private static Path path(URL url) {
        try {
            return Path.of(url.toURI());
        } catch (URISyntaxException bad) {
            throw new IllegalArgumentException(bad);
        }
    }

    /** getResource */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        return roots().map(root -> root.resolve(id.m_135827_()).resolve(id.m_135815_()))
                .filter(Files::isRegularFile).findFirst().map(Resource::new);
    }

    /** listResources: every file under folder whose name ends with suffix, by its full id. */
    public TreeMap<ResourceLocation, Resource> m_214159_(String folder, String suffix) {
        TreeMap<ResourceLocation, Resource> found = new TreeMap<>();
        roots().forEach(root -> {
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    Path rel = root.relativize(file);
                    String path = rel.subpath(1, rel.getNameCount()).toString().replace('\\', '/');
                    if (rel.getNameCount() > 1 && path.startsWith(folder + "/") && path.endsWith(suffix)) {
                        found.put(new ResourceLocation(rel.getName(0).toString(), path), new Resource(file));
                    }
                });
            } catch (IOException broken) {
                throw new UncheckedIOException(broken);
            }
        });
        return found;
    }
}
