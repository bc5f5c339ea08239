/*
 * Builds JlmKey objects from key texts against a registry that has no keys file. It checks the
 * status each faulty text gets, the fields parsed from a full key, and the host rule of NODE keys.
 * The site name is state in the shared registry, so the order in which keys are built matters.
 */
package ilog.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a key text. Every password here is wrong.
 */
public class JlmKeyTest {
    private Jlm2 registry;

    /**
     * Clearing the property before a forced reload leaves the registry with no keys and no site
     * name, so each test starts before any site line.
     */
    @Before
    public void emptyRegistry() {
        System.clearProperty("ilog.license.keys");
        registry = Jlm2.getInstance(true);
    }

    private int status(String text) {
        return new JlmKey(registry, text, 0).getStatus();
    }

    @Test
    public void eachFaultHasItsStatus() {
        // The LICENSE text below sets the site name, so the same key text later gets 512 instead
        // of 1024.
        assertEquals(1024, status("EVAL JViews 8.0 31-Dec-2099 7K4MXQ2P9TRA")); // before the site line
        assertEquals(64, status("LICENSE Acme Labs"));
        assertEquals(16, status("DEMO JViews 8.0 31-Dec-2099 7K4MXQ2P9TRA"));
        assertEquals(32, status("EVAL JViews 8.x 31-Dec-2099 7K4MXQ2P9TRA"));
        assertEquals(64, status("EVAL JViews 8.0 31-Dek-2099 7K4MXQ2P9TRA"));
        assertEquals(128, status("EVAL JViews 8.0 31-Dec-2099 7k4mxq2p9tra"));
        assertEquals(256, status("RUNTIME JViews 8.0 NEVER XW72LKPQ4M9B X"));
        assertEquals(512, status("EVAL JViews 8.0 31-Dec-2099 7K4MXQ2P9TRA"));
        // A key with no password field, or a NODE key with no host id, gives 2048.
        assertEquals(2048, status("EVAL JViews 8.0 31-Dec-2099"));
        assertEquals(2048, status("NODE JViews 8.0 31-Dec-2099 Q3ZP8W5KM2NX"));
    }

    @Test
    public void parsesTheFieldsOfAKey() {
        status("LICENSE Acme Labs");
        // The application field holds a literal backslash escape and a doubled space; the parsed
        // name has the escape decoded and one space.
        JlmKey key = new JlmKey(registry, "RUNTIME JViews 8.0 31-Dec-2099 XW72LKPQ4M9B Y options : MaintenanceEnd = 20091231"
                + " , application : Caf\\u00e9  Demo , license : C-42", 0);
        assertEquals("JViews", key.getModuleName());
        assertEquals(8.0, key.getModuleVersion(), 0);
        // An expiration given as a day means the last second of that day, in the default time
        // zone.
        assertEquals(new GregorianCalendar(2099, Calendar.DECEMBER, 31, 23, 59, 59).getTime(), key.getExpirationDate());
        assertEquals(20091231, key.getMaintenanceEnd());
        assertEquals("Caf\u00e9 Demo", key.getApplicationName());
        assertEquals("C-42", key.getCustomerLicenseID());
    }

    @Test
    public void nodeKeyHoldsOnlyOnItsHost() {
        status("LICENSE Acme Labs");
        String key = "NODE JViews 8.0 31-Dec-2099 Q3ZP8W5KM2NX ";
        // The trailing field is compared with the local host id, so the same key passes with that
        // id and fails with any other.
        assertTrue(new JlmKey(registry, key + JlmHostID.getLocalHostID(), 0).isHostAllowed());
        assertFalse(new JlmKey(registry, key + "0a0b0c0d", 0).isHostAllowed());
    }
}
