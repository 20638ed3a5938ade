/*
 * Covers the SETTING tab: openSettings launches to the top screen, taps the tab, and waits until
 * the member number shows before returning the screen's view. The tests then switch push notices
 * off, type a name, choose a gender, mark a favourite shop, upload a photo picked through a
 * content URI, and re-create the choice dialog. On/off switches are SeekBars driven through slide.
 * Results are checked in the requests recorded by app.api and in the seeded member's properties.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.FavoriteLayout;
import jp.gartador.bacchus.common.custom_layout.SpinnerDialogFragment;
import jp.gartador.bacchus.testing.AppHarness;
import standin.StandInServer;

/** Edit the settings (SettingFragment: push notices, name, photo, attributes, favourite shops). */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * A new harness is made for every test and closed by tearDown.
     */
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

    /** The SETTING tab shows the member number; switching push notices off is saved on the server. */
    @Test
    public void pushNoticesSwitchedOffIsSaved() {
        View settings = openSettings();
        assertNotNull(SettingViews.byText(settings, app.context.getString(R.string.setting_notif_placeholder)));

        // The first SeekBar on the screen is the push switch; at its maximum it means on.
        SeekBar push = (SeekBar) SettingViews.find(settings, v -> v instanceof SeekBar);
        assertEquals(push.getMax(), push.getProgress());
        slide(push, 0); // the user slides the switch to off
        // The body must be exactly push_message_on_flag=0; it is cloned so each poll reads the
        // recorded bytes without draining them.
        app.waitFor("saved", () -> app.api.last("user_update_request").getBody().clone().readUtf8().equals("push_message_on_flag=0"));
        // The app's in-memory user info must follow the saved flag too.
        assertFalse(RootActivityImpl.userInfo.isNewsPublish());
    }

    /**
     * With the shop's profile, attribute and favourite settings on, the member types a name, picks a
     * photo, chooses an attribute and marks a favourite shop, and each is sent to the server.
     */
    @Test
    public void profileAttributeAndFavouriteShopAreSaved() throws Exception {
        // Profile, name, birthday, attribute and favourite sections are all switched on.
        app.appSetting.put("profile", 1).put("user_name", 1).put("birthday", 1).put("attribute_section", 1)
                .put("member_attribute", 1).put("favorite_section", 1);
        // One custom member property, Taste, with two values; favourite shops are turned on.
        app.apps.put("users_property_on", 1).put("favorite_shop_flag", 1)
                .put("users_property_param1_name", "Taste").put("users_property_param1_values", "Sweet,Dry");
        app.apps.getJSONArray("shops").getJSONObject(0).put("category_id", 0);
        View settings = openSettings();
        JSONObject properties = app.seedApp.getJSONArray("members").getJSONObject(0).getJSONObject("properties");

        EditText name = (EditText) SettingViews.find(settings, v -> v instanceof EditText);
        name.setText("Hanako");
        // Pressing Enter is how the test commits the typed name.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.waitFor("name saved", () -> "Hanako".equals(properties.optString("USER_NAME")));

        String notSelected = app.context.getString(R.string.username_not_selected);
        // The gender row is the only non-editable TextView whose hint is the "not selected"
        // string; String.valueOf turns a null hint into "null" so rows without a hint never match.
        SettingViews.find(settings, v -> v instanceof TextView && !(v instanceof EditText)
                && notSelected.equals(String.valueOf(((TextView) v).getHint()))).performClick(); // gender
        app.waitFor("choices", () -> app.fragment("spinner") != null && ((DialogFragment) app.fragment("spinner")).getDialog() != null);
        ListView choices = ((DialogFragment) app.fragment("spinner")).getDialog().findViewById(R.id.listView1);
        // Item 1 is chosen, and the line below reads the same index from array_gender_attr, so the
        // expected value follows the resource.
        choices.performItemClick(null, 1, 0);
        String gender = app.context.getResources().getStringArray(R.array.array_gender_attr)[1];
        app.waitFor("gender saved", () -> gender.equals(properties.optString("gender")));

        // The favourite switch is the SeekBar inside FavoriteLayout; sliding it to 100 turns it
        // on.
        slide((SeekBar) SettingViews.find(SettingViews.find(settings, v -> v instanceof FavoriteLayout), v -> v instanceof SeekBar), 100);
        app.waitFor("favourite sent", () -> app.api.last("favorite_regist_request") != null);
        // The body names shop id 1; it is read without cloning because nothing reads it
        // afterwards.
        assertEquals("shops_id=1", app.api.last("favorite_regist_request").getBody().readUtf8());

        SettingFragment screen = (SettingFragment) app.fragment("MOVE_SETTING");
        ((View) screen.profileImageView.getParent()).performClick();
        // The picker intent is peeked from the activity's started-for-result queue, so it can be
        // handed back to receiveResult.
        Intent pick = shadowOf(app.controller.get()).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://gallery.example/photo/1"); // what a gallery app hands back
        byte[] png = StandInServer.png("photo");
        // The content resolver answers the gallery URI with these PNG bytes, and receiveResult
        // then delivers the URI as the picker's OK result.
        shadowOf(app.context.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png));
        shadowOf(app.controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        app.waitFor("photo uploaded", () -> app.api.last("image_regist") != null);
        // The upload body must equal the picked bytes exactly.
        assertArrayEquals(png, app.api.last("image_regist").getBody().readByteArray());
    }

    /** The attribute choice list made again by the system (as after a rotation) has no spinner to list: it closes. */
    @Test
    public void restoredChoiceListCloses() throws Exception {
        // The same profile and attribute settings as above, without the favourite section.
        app.appSetting.put("profile", 1).put("user_name", 1).put("birthday", 1).put("attribute_section", 1)
                .put("member_attribute", 1);
        app.apps.put("users_property_on", 1).put("users_property_param1_name", "Taste").put("users_property_param1_values", "Sweet,Dry");
        View settings = openSettings();
        String notSelected = app.context.getString(R.string.username_not_selected);
        SettingViews.find(settings, v -> v instanceof TextView && !(v instanceof EditText)
                && notSelected.equals(String.valueOf(((TextView) v).getHint()))).performClick(); // gender
        app.waitFor("choices", () -> app.fragment("spinner") != null && ((DialogFragment) app.fragment("spinner")).getDialog() != null);

        DialogFragment shown = (DialogFragment) app.fragment("spinner");
        FragmentManager manager = shown.getParentFragmentManager();
        SpinnerDialogFragment restored = new SpinnerDialogFragment();
        restored.setArguments(shown.getArguments());
        // The new fragment gets the shown one's arguments and saved state, so it is built the way
        // the system re-creates a dialog, with no spinner handed to it.
        restored.setInitialSavedState(manager.saveFragmentInstanceState(shown));
        // commitNow swaps the fragments at once, so the poll below only sees what the restored
        // dialog does itself.
        manager.beginTransaction().remove(shown).add(restored, "spinner").commitNow();
        // Closed means no fragment is left under the "spinner" tag.
        app.waitFor("closed", () -> app.fragment("spinner") == null);
    }

    /** Member 0000007 opens the SETTING tab; returns the screen's view once it shows the member number. */
    private View openSettings() {
        app.launchToTop();
        SettingViews.tab(app, "MOVE_SETTING").performClick();
        // Resumed alone is not enough: the member number must be on screen before the view is
        // returned.
        app.waitFor("settings", () -> app.fragment("MOVE_SETTING") != null && app.fragment("MOVE_SETTING").isResumed()
                && SettingViews.byText(app.fragment("MOVE_SETTING").getView(), "0000007") != null);
        return app.fragment("MOVE_SETTING").getView();
    }

    /** The user slides an on/off switch to this progress and lets go. */
    private static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone doesn't reach onStopTrackingTouch, so the listener is called directly,
        // as when the user lets go.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}
