package com.alvevo.sloth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The landing cushion: two free hands take 60% off a fall's damage multiplier, one does not. */
class SpringTest {

    @Test
    void twoFreeHandsSoftenALanding() {
        assertEquals(0.8F, Spring.cushion(2.0F, 2), 1e-6);
        assertEquals(2.0F, Spring.cushion(2.0F, 1), 1e-6);
    }
}
