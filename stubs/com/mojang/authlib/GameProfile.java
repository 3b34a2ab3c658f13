/*
 * Stand-in for Mojang's authlib (not served): a player's name and id.
 */
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {
}
