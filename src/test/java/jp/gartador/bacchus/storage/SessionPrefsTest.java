package jp.gartador.bacchus.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionPrefsTest {

    /**
     * Before anything is stored an app reads as freshly installed: versions "1.0" for the float
     * comparison with the server, "null" for no pending push, three download retries, no user.
     */
    @Test
    public void freshAppDefaults() {
        SessionPrefs prefs = SessionPrefs.getInstance(RuntimeEnvironment.getApplication());
        // A new id each run, so no value another test stored under a fixed id can be read back.
        String app = "fresh-" + System.nanoTime();

        assertEquals("1.0", prefs.getVersionApp(app));
        assertEquals("1.0", prefs.getVersionThemeApp(app));
        assertEquals("null", prefs.getNewsId(app));
        assertEquals("null", prefs.getTicketId(app));
        assertEquals(3, prefs.getNumberRetry(app));
        assertEquals("", prefs.getUserId(app));
    }

    /** The user, token and transfer code are kept per app id, so switching shops switches accounts. */
    @Test
    public void accountValuesArePerApp() {
        SessionPrefs prefs = SessionPrefs.getInstance(RuntimeEnvironment.getApplication());
        // Both apps are written before any read, so a key shared between apps would make both
        // reads give the later value.
        prefs.setUserId("21", "0000001");
        prefs.setUserId("22", "0000002");
        prefs.setAppToken("21", "token-21");
        prefs.setTransperCode("22", "CODE22");

        assertEquals("0000001", prefs.getUserId("21"));
        assertEquals("0000002", prefs.getUserId("22"));
        assertEquals("token-21", prefs.getAppToken("21"));
        assertEquals("", prefs.getAppToken("22"));
        assertEquals("CODE22", prefs.getTransperCode("22"));
        assertEquals("", prefs.getTransperCode("21"));
    }
}
