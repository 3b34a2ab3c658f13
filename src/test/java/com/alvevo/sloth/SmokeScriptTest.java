package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The smoke run: with SLOTH_SMOKE set, the host walks SmokeTest's script in its own JVM and ends clean. */
class SmokeScriptTest {

    @Test
    void theScriptRunsThroughWithNoProblems() throws Exception {
        Path dir = Files.createTempDirectory("sloth-smoke");
        File log = dir.resolve("smoke.log").toFile();
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log);
        builder.environment().put("SLOTH_SMOKE", "1");
        Process run = builder.start();
        if (!run.waitFor(3, TimeUnit.MINUTES)) run.destroyForcibly();
        String out = Files.readString(log.toPath());
        try (Stream<Path> made = Files.walk(dir)) {
            made.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        assertTrue(out.contains("SMOKE done, 0 problems"), out);
        // the steps did their work: fists out, a leap, a limb torn, the Mass, an order done
        for (String sign : new String[] {"Volley  ||||||  6/6", "Swarm  ||||||||||||  12/12", "Colossus  ||||||  6/6",
                "You walk on your hands.", "Zombie loses the left arm.", "Legion  |||", "The Mass rises.",
                "Leap!", "Done: tear a limb."}) {
            assertTrue(out.contains(sign), sign);
        }
    }
}
