package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alvevo.sloth.client.ClientDigs;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** J14: in break mode the dig box being chosen is outlined each frame, 24 line ends per box. */
class DigPreviewTest {
    /** The buffer the level stage's handlers drew last in this frame, null when they drew none. */
    private static BufferBuilder.RenderedBuffer before, outline;

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, RenderLevelStageEvent.class,
                e -> before = BufferUploader.last);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderLevelStageEvent.class,
                e -> outline = BufferUploader.last == before ? null : BufferUploader.last);
    }

    @Test
    void theBoxBeingChosenIsOutlinedStageByStage() {
        ServerPlayer p = Host.fresh();
        // The works key's mode wheel, its thumb: break mode.
        Host.play("/auth bind Dev reauthsloth:sloth", "tick 20", "key key.reauthcore.slot5", "tick 3",
                "mouse 343 237", "click left", "look 0 60", "tick 2");
        assertEquals(24, drawn());                      // the aimed block
        try {
            Host.play("key key.attack down", "tick 2");
            assertEquals(Digs.DRAGGING, ClientDigs.stage());
            assertEquals(48, drawn());                  // the first corner, and the box out to the aim
            Host.play("look 30 50", "tick 3");
        } finally {
            Host.play("key key.attack up");
        }
        Host.play("tick 3", "look 30 -10", "tick 2",
                "key key.attack down", "tick 2", "key key.attack up", "tick 2");
        assertEquals(Digs.WORKING, ClientDigs.stage());
        assertEquals(Digs.of(p).top, ClientDigs.top());
        assertEquals(24, drawn());                      // the finished box
        // Break mode off again: no outline is drawn any more.
        Host.play("key key.reauthcore.slot5", "tick 3", "mouse 343 237", "click left", "tick 2");
        assertNull(outline);
    }

    private static int drawn() {
        return outline.vertexCount();
    }
}
