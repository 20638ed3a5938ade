package jp.gartador.bacchus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RootActivityImplStartTest {

    /** The launcher comes up with its drawer and, on the first run, asks for the permissions it needs. */
    @Test
    public void firstStartAsksForPermissions() {
        RootActivityImpl activity = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_explain_permission),
                Shadows.shadowOf(dialog).getMessage().toString());
    }
}
