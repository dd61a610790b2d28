/*
 * Starts the app on a fresh database and checks that each PIN maps to its user, that an unknown
 * PIN gives null, and which cash register is active.
 */
package com.telvozo.pos.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvozo.TestApp;
import org.junit.jupiter.api.Test;

/**
 * The start on an empty database and the PIN login.
 */
public class JRootAppTest {

    @Test
    public void loginFindsTheUserOfThePin() throws Exception {
        JRootApp app = TestApp.start();

        AppUser admin = app.login("1234");
        assertEquals("Administrateur", admin.getName());
        assertEquals("0", admin.getRole());
        assertEquals("Borne", app.login("123666").getName());
        // A PIN with no matching user gives null instead of throwing.
        assertNull(app.login("9999"));
        assertEquals("caisse-1", app.getActiveCashIndex());
    }
}
