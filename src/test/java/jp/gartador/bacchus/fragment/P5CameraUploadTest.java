package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * P-5: a SanAiOil web page's file input offers the camera, which is handed a content URI of the app's
 * FileProvider for a new file in DCIM/Camera; backing out deletes the file through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class P5CameraUploadTest {
    private static final String SANAIOIL = "95";
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.appId(SANAIOIL);
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        prefs.setUserId(SANAIOIL, AppHarness.USER_ID);
        prefs.setAppToken(SANAIOIL, "token7");
        prefs.setTransperCode(SANAIOIL, "ABC123");
        app.context.getSharedPreferences("bacchus_" + SANAIOIL, Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_" + SANAIOIL, "INSTALL_END").commit();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void cameraWritesThroughFileProvider() throws Exception {
        app.appSetting.put("menu_navigation", "WEB,,homepage");
        app.apps.put("web_link_mode", 1).put("web_url", "https://localhost/page");
        // one shared storage, as on a phone (Robolectric's public DCIM lies outside its storage directory)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        shadowOf(app.context).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(app.context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        RootActivityImpl activity = app.launchToTop();
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.menu_frame);
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) tab.getChildAt(i).performClick();
        }
        app.waitFor("web page", () -> app.fragment("fragment_web") != null && ((WebFragment) app.fragment("fragment_web")).webView != null);
        WebView page = ((WebFragment) app.fragment("fragment_web")).webView;

        // the page's <input type=file> is tapped
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen.set(new Uri[] {uris == null ? null : uris[0]}), new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        app.waitFor("chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1005, chooser.requestCode);
        Parcelable[] extra = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri output = ((Intent) extra[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.gartador.bacchus.provider", output.getAuthority());

        // the URI stands for the new, empty file in DCIM/Camera that the camera app is to fill
        String name;
        try (Cursor file = app.context.getContentResolver().query(output, null, null, null, null)) {
            file.moveToFirst();
            name = file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        assertTrue(photo.exists());

        // the user backs out of the camera: the page gets no file and the unused file is deleted
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        app.waitFor("cancel", () -> chosen.get() != null);
        assertNull(chosen.get()[0]);
        assertFalse(photo.exists());
    }
}
