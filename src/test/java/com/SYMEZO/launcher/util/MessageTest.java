package com.SYMEZO.launcher.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The build points user.home at src/test/home, whose shared user properties set user.lang=de.
 */
class MessageTest {

    @Test
    void germanFallsBackToFrench() {
        assertEquals("Oui", new Message().getMessage("YES"));
    }

    @Test
    void argumentsFillThePlaceholders() {
        assertEquals("Le système d'exploitation BeOS n'est pas pris en charge.",
                new Message().getMessage("unsupported_operating_system", "BeOS"));
    }
}
