/*
 * Checks that HolaException prints as code, slash, then its message formatted with the given
 * arguments or its cause's text.
 */
package com.norbelor.lib;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HolaExceptionTest {
    @Test
    public void rendersCodeSlashMessage() {
        assertEquals("3/Timeout after 5 s", new HolaException(3, "Timeout after %d s", 5).toString());
        assertEquals("7/java.io.IOException: gone",
                new HolaException(7, new java.io.IOException("gone")).toString());
    }
}
