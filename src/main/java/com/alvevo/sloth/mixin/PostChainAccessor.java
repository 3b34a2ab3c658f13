/*
 * Mixin accessor: casting a PostChain to this interface and calling reauthsloth$passes reads the
 * chain's own list of passes.
 */
package com.alvevo.sloth.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link PostChain}'s {@code passes} so their uniforms can be set. */
@Mixin(PostChain.class)
public interface PostChainAccessor {

    @Accessor("passes")
    List<PostPass> reauthsloth$passes();
}
