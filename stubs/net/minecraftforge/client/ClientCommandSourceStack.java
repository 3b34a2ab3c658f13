/*
 * Stand-in for Forge 1.20.1 (not served): the source of a client command: the local player, whose feedback shows in its chat.
 */
package net.minecraftforge.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public class ClientCommandSourceStack extends CommandSourceStack {
    private final LocalPlayer player;

    public ClientCommandSourceStack(LocalPlayer player) {
        super(player, player.m_9236_(), 0);
        this.player = player;
    }

    @Override
    protected void tell(Component message, boolean failure) { player.m_5661_(message, false); }
}
