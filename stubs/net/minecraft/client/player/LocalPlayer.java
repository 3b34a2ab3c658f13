/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): this client's own player, with its
 * movement input and its messages.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.GameType;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_ = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    private GameType mode() { return Minecraft.m_91087_().f_91072_.mode; }

    @Override
    public boolean m_7500_() { return mode() == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return mode() == GameType.SPECTATOR; }

    /** displayClientMessage */
    public void m_5661_(Component message, boolean actionBar) {
        // Prints the message instead of showing it in chat or on the action bar, as Minecraft
        // does.
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    /** playSound */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }
}
