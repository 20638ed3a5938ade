/*
 * Checks that a new push token from Firebase reaches the server: onNewToken on
 * MyFirebaseMessagingService makes the running app send a user update, which the fake server
 * stores on the seeded member.
 */
package jp.gartador.bacchus.network.service;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.testing.AppHarness;

/** Push token refresh: onNewToken → broadcastToken → the running app tells the server the token. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void newTokenIsSentToServer() throws Exception {
        app.launchToTop();
        // The app must already be running, because the token is passed on to it rather than sent
        // by the service.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-token-2");
        // The body is cloned so this poll does not drain the buffer that is read again below.
        app.waitFor("user update", () -> app.api.requests.stream().anyMatch(r -> r.getPath().startsWith("/user_update_request")
                && r.getBody().clone().readUtf8().contains("fcm-token-2")));
        assertEquals("push_device_id_fcm=fcm-token-2&device_type=android",
                app.api.last("user_update_request").getBody().readUtf8());
        // The update is signed as the registered user.
        assertEquals(AppHarness.USER_ID, app.api.last("user_update_request").getHeader("x-omise-app-users-id"));
        assertEquals("fcm-token-2", app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties")
                .getString("push_device_id_fcm"));
    }
}
