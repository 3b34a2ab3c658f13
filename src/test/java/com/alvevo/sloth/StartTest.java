/*
 * After a fresh host start, checks that both entity types resolve by id to the registered objects
 * and that the tools menu and the romanee_conti sound exist. It also checks that the authority
 * registry holds Sloth with more than two variants and holds Providence as a virtue.
 */
package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvevo.authcore.api.AuthorityRegistry;

import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

/** A1: the mod's start registers its types, menu and sounds and, in setup, the Sloth authority. */
class StartTest {

    @Test
    void startRegistersTheModAndItsAuthority() {
        Host.fresh();
        // The string lookup returns an Optional, and orElseThrow fails the test if the id is not
        // registered.
        assertEquals(SlothMod.UNSEEN_HAND.get(), EntityType.m_20632_("reauthsloth:unseen_hand").orElseThrow());
        assertEquals(SlothMod.LIMB.get(), EntityType.m_20632_("reauthsloth:limb").orElseThrow());
        assertNotNull(SlothMod.TOOLS_MENU.get());
        assertNotNull(SlothSounds.ROMANEE_CONTI.get());
        assertTrue(AuthorityRegistry.get(SlothAuthority.SLOTH).variants().size() > 2);
        assertTrue(AuthorityRegistry.get(SlothAuthority.PROVIDENCE).isVirtue());
    }
}
