/*
 * Tests stamp collection through the stamp server. A StampServer fake is made in setUp, and the
 * shop has nec_flag on with two stamps per press. press waits until device registration has stored
 * a customer number in the app's preferences, then calls the card's necView.onStamp with a single
 * stampId pair, as the SDK would. S12 leads to an EC2040 post and a stamp_add_request for 2
 * stamps. S99 leads to the authorisation error and no stamp request.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * Collect a stamp with the NEC/Echoss physical stamp. The card registers the device with the
 * stamp server (EC1010, EC1020) under the shop's service code (app_setting nec12); the shop's stamp
 * (stampId S12, registered to that service) is pressed on the screen, which the SDK reports to
 * NECStampView.onStamp; the requester posts it (EC2040) and on the stamp server's OK the app adds
 * the NEC stamps.
 */
@RunWith(RobolectricTestRunner.class)
public class NecStampTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        // nec_stamps is the quantity added for each accepted press, seen as quantity=2 below.
        app.apps.put("nec_flag", "1").put("nec_stamps", "2");
        // The StampServer is made for its effect on the harness; the reference is not kept.
        new StampServer(app);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The shop presses its stamp on the card; the stamp server accepts it and the app adds the NEC stamps. */
    @Test
    public void pressedStampAddsStamps() {
        StampFragment card = StampServer.openCard(app);
        press(card, "S12");

        // One accepted press gives two stamps on the card.
        app.waitFor("stamps", () -> StampServer.shown(card) == 2);
        assertEquals("author=StampPlus&quantity=2", app.api.last("stamp_add_request").getBody().readUtf8());
        String sent = app.api.last("app").getBody().readUtf8();
        // The stamp server's request is form-encoded, with the service code first and the stamp id
        // before the function code.
        assertTrue(sent, sent.startsWith("svcCd=nec12&") && sent.contains("&stampId=S12&function=EC2040"));
    }

    /** Another shop's stamp is refused by the stamp server: the authorisation error and no stamp. */
    @Test
    public void otherShopsStampIsRefused() {
        StampFragment card = StampServer.openCard(app);
        press(card, "S99");

        ScreenSteps.dialog(app, app.context.getString(R.string.dialog_necstamp_authorize_error));
        // No stamp_add_request was made at all.
        assertNull(app.api.last("stamp_add_request"));
    }

    /** Once the device is registered (its customer number stored), the SDK reports the stamp's values. */
    private void press(StampFragment card, String stampId) {
        // The preferences file is bacchus_ plus the app id and the key is CUSTMER_NO; an empty
        // value means registration has not finished, so pressing earlier would race it.
        app.waitFor("registration", () -> !app.context.getSharedPreferences("bacchus_" + AppHarness.APP_ID,
                Context.MODE_PRIVATE).getString("CUSTMER_NO", "").isEmpty());
        // onStamp gets a mutable ArrayList of pairs holding only stampId.
        card.necView.onStamp(new ArrayList<NameValuePair>(List.of(new BasicNameValuePair("stampId", stampId))));
    }
}
