package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.fragment.necstamp.NECStampView;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * J07: collect a stamp with the NEC/Echoss physical stamp. The Echoss SDK is a plain stand-in (no
 * stamp device) and NECStampRequester talks to a fixed outside host, so the test starts where the
 * requester reports the stamp server's EC2040 answer to the card (NECStampView.StampCallback); the
 * device counts as registered (stored customer ID and number), so no registration call is made.
 */
@RunWith(RobolectricTestRunner.class)
public class J07NecStampTest {
    private AppHarness app;
    private StampServer server;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        StampServer.apps(app, "<nec_flag>1</nec_flag><nec_stamps>2</nec_stamps>");
        server = new StampServer(app);
        app.context.getSharedPreferences("bacchus_" + AppHarness.APP_ID, Context.MODE_PRIVATE).edit()
                .putString("EQUIP_NO", "device-1").putString("CUSTMER_ID", "c1").putString("CUSTMER_NO", "n1").commit();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /** The shop presses its stamp on the card; the stamp server accepts it and the app adds the NEC stamps. */
    @Test
    public void pressedStampAddsStamps() {
        StampFragment card = StampServer.openCard(app);
        ((NECStampView.StampCallback) card).onStampResult("0000", true);

        app.waitFor("stamps", () -> StampServer.shown(card) == 2);
        assertEquals("author=StampPlus&quantity=2", app.api.last("stamp_add_request").getBody().readUtf8());
    }

    /** A stamp the stamp server refuses gives the authorisation error and no stamp. */
    @Test
    public void refusedStampShowsError() {
        StampFragment card = StampServer.openCard(app);
        ((NECStampView.StampCallback) card).onStampResult("A001", false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.context.getString(R.string.dialog_necstamp_authorize_error), shadowOf(dialog).getMessage());
        app.waitFor("idle", () -> true);
        assertNull(app.api.last("stamp_add_request"));
    }
}
