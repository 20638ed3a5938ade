/*
 * Drives the first-run language choice for a registered user whose shop offers ja and en. After
 * the pick, the test checks the requests sent to the server, the JVM default Locale, and the
 * language, template path and common path stored in SessionPrefs. The test changes the default
 * Locale, so it is saved when the test is constructed and restored in tearDown.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/** Choose the language the shop offers; its template zip and folders are used. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private final Locale locale = Locale.getDefault();
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
        Locale.setDefault(locale);
    }

    /**
     * With Japanese and English offered and none chosen yet, the user must pick one; English is
     * then downloaded, sent to the server and used for the screens.
     */
    @Test
    public void userPicksEnglish() throws Exception {
        app.registeredUser();
        // Only ja and en are offered, so only their two radio buttons should be visible and the Vn
        // and china buttons gone.
        app.seedApp.put("languages", new JSONArray().put("ja").put("en"));
        app.launch();
        // Waits for the dialog that holds radio_group, since other dialogs may be shown first
        // during launch.
        app.waitFor("language dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.radio_group) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rd_btn_Ja).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rd_btn_En).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.rd_btn_Vn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.rd_btn_china).getVisibility());

        dialog.findViewById(R.id.btn_dialog_language).performClick(); // nothing chosen yet
        assertEquals("Choose language!!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((RadioButton) dialog.findViewById(R.id.rd_btn_En)).setChecked(true);
        dialog.findViewById(R.id.btn_dialog_language).performClick();

        app.waitFor("top screen", () -> app.fragment("fragment_top") != null && app.fragment("fragment_footer") != null);
        // The last recorded download request names the chosen code as its final path segment.
        assertTrue(app.api.last("download_laguage").getPath().endsWith("/language/en"));
        // Matching with an ampersand on each side makes sure language=en is a whole form field,
        // not part of another value.
        assertTrue(app.api.last("update_language").getBody().readUtf8().contains("&language=en&"));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("en", SessionPrefs.getInstance(app.context).getLanguage(AppHarness.APP_ID));
        String template = SessionPrefs.getInstance(app.context).getUrlTemplate();
        // The template path must be per-language, and an unpacked file such as top_btn_stamp.png
        // must already exist there, which shows the en template was extracted.
        assertTrue(template.endsWith("/template/en/") && new File(template + "top_btn_stamp.png").exists());
        assertTrue(SessionPrefs.getInstance(app.context).getUrlCommon().endsWith("/common/en/"));
    }
}
