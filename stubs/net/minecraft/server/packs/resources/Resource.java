/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): one resource file.
 */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public record Resource(Path file) {
    /** open */
    public InputStream m_215507_() throws IOException {
        return Files.newInputStream(file);
    }
}
