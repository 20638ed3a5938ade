/*
 * Plain JUnit tests of the static AppVersionChecker.isVersionCompatible, called with the installed
 * version first and the server's version second.
 */
package jp.gartador.bacchus.network.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppVersionCheckerTest {

    /** Parts compare as numbers: 1.9 installed is older than 1.10 on the server, so an update is due. */
    @Test
    public void olderPartAsNumberNeedsUpdate() {
        // Compared as text, 1.9 sorts after 1.10, so the false result needs the parts compared as
        // numbers, where 9 is below 10.
        assertFalse(AppVersionChecker.isVersionCompatible("1.9", "1.10"));
        assertFalse(AppVersionChecker.isVersionCompatible("10.1", "10.2"));
    }

    @Test
    public void equalOrNewerInstalledVersionNeedsNoUpdate() {
        assertTrue(AppVersionChecker.isVersionCompatible("1.0.1", "1.0.1"));
        // The part counts differ here, two against three, and 2.0 still counts as no older.
        assertTrue(AppVersionChecker.isVersionCompatible("2.0", "1.0.1"));
    }

    @Test
    public void emptyInstalledVersionIsIncompatibleUnlessAllowed() {
        assertFalse(AppVersionChecker.isVersionCompatible("", "1.0"));
    }
}
