/*
 * Checks the mod's two sound events against the registry, the bundled sounds.json and the .ogg
 * files, then checks that the taunt key plays one of them. For each name it looks the event up by
 * id, reads the first entry of that event's sounds array and checks that the audio resource is on
 * the classpath.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** A4: the mod's two sound events are registered under their ids, sounds.json names each file, and the taunt is heard. */
class SoundsTest {

    @Test
    void eachSoundIsFoundByItsId() throws Exception {
        Host.fresh();
        JsonObject json;
        // Try-with-resources closes the reader once the JSON tree has been parsed.
        try (Reader in = new InputStreamReader(
                SoundsTest.class.getResourceAsStream("/assets/reauthsloth/sounds.json"), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (String name : new String[] {"my_mind_trembles", "romanee_conti"}) {
            SoundEvent event = ForgeRegistries.lookup(ForgeRegistries.SOUND_EVENTS, new ResourceLocation("reauthsloth", name));
            assertEquals("reauthsloth:" + name, event.id().toString());
            assertEquals("reauthsloth:" + name,
                    json.getAsJsonObject(event.id().m_135815_()).getAsJsonArray("sounds").get(0).getAsString());
            assertNotNull(SoundsTest.class.getResource("/assets/reauthsloth/sounds/" + name + ".ogg"));
        }
        // The same registry entry must come back whether the id is built from a namespace and a
        // path or from a single string.
        assertSame(SlothSounds.ROMANEE_CONTI.get(),
                ForgeRegistries.lookup(ForgeRegistries.SOUND_EVENTS, new ResourceLocation("reauthsloth:romanee_conti")));
        Host.play("/auth bind Dev reauthsloth:sloth", "key key.reauthcore.taunt", "tick 3");
        // The host records played sounds as "[sound]" lines; the taunt must print exactly one for
        // romanee_conti within 3 ticks.
        assertEquals(1, Host.printed("[sound] reauthsloth:romanee_conti").size());
    }
}
