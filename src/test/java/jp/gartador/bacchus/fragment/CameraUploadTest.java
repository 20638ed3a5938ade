/*
 * Opens the web tab of the SANAIOIL app id with a camera app registered and CAMERA granted, then
 * plays the page's file input through the WebView's chrome client. tapFileInput captures the
 * chooser, its output URI and the file behind it. The test writes through that URI, returns a
 * result and reads what the page callback put in chosen. A second tap cancels and checks that the
 * file is deleted.
 */
package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.storage.SessionPrefs;
import jp.gartador.bacchus.testing.AppHarness;

/**
 * A SanAiOil web page's file input offers the camera, which is handed a content URI of the app's
 * FileProvider for a new file in DCIM/Camera; the photo taken reaches the page as a MediaStore URI,
 * and backing out deletes the file through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest {
    private static final String SANAIOIL = "95";
    private AppHarness app;
    /**
     * Set by the page callback to a one-element array whose element is null when the page got no
     * file.
     */
    private final AtomicReference<Uri[]> chosen = new AtomicReference<>();
    /**
     * chooser, output and photo are overwritten by every tapFileInput call, so after the second
     * tap they describe the second file.
     */
    private IntentForResult chooser;
    private Uri output;
    private File photo;

    /**
     * Stands in for the media store of a device the app targets (SDK 28), which keeps the _data an
     * app inserts; Robolectric's own (as Android 10 and later) refuses it.
     */
    public static class MediaStoreAt28 extends ContentProvider {
        /**
         * Rows are numbered by insertion: the first insert gets id 1 and its path is paths[0].
         */
        private final List<String> paths = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString("_data"));
            return ContentUris.withAppendedId(uri, paths.size());
        }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(new String[] {"_data"});
            // Every query returns one _data row whatever the projection. An id that was never
            // inserted throws IndexOutOfBoundsException.
            row.addRow(new Object[] {paths.get((int) ContentUris.parseId(uri) - 1)});
            return row;
        }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.appId(SANAIOIL);
        SessionPrefs prefs = SessionPrefs.getInstance(app.context);
        // These prefs are written directly for this app id; the other tests use registeredUser()
        // instead.
        prefs.setUserId(SANAIOIL, AppHarness.USER_ID);
        prefs.setAppToken(SANAIOIL, "token7");
        prefs.setTransperCode(SANAIOIL, "ABC123");
        // commit() writes synchronously, so the value is stored before launch.
        app.context.getSharedPreferences("bacchus_" + SANAIOIL, Context.MODE_PRIVATE).edit()
                .putString("INSTALL_TAG_" + SANAIOIL, "INSTALL_END").commit();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void photoTakenReachesPage() throws Exception {
        // Registered under MediaStore.AUTHORITY, so media store calls in this test reach
        // MediaStoreAt28.
        Robolectric.setupContentProvider(MediaStoreAt28.class, MediaStore.AUTHORITY);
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
        // This gives ACTION_IMAGE_CAPTURE a resolving activity.
        shadowOf(app.context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        RootActivityImpl activity = app.launchToTop();
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.menu_frame);
        // Clicks every NavigationButton in menu_frame; with the single WEB item this opens the web
        // fragment.
        for (int i = 0; i < tab.getChildCount(); i++) {
            if (tab.getChildAt(i) instanceof NavigationButton) tab.getChildAt(i).performClick();
        }
        app.waitFor("web page", () -> app.fragment("fragment_web") != null && ((WebFragment) app.fragment("fragment_web")).webView != null);
        WebView page = ((WebFragment) app.fragment("fragment_web")).webView;

        // the camera app writes the photo to the URI it was handed and returns OK without data
        tapFileInput(activity, page);
        // Three bytes go through the provider URI, and photo.length() of 3 shows they reached the
        // file in DCIM/Camera.
        try (OutputStream out = app.context.getContentResolver().openOutputStream(output)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
        }
        // With null result data the app has only the URI it handed out, yet the page must receive
        // a URI whose _data is the photo's path.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        app.waitFor("photo", () -> chosen.get() != null);
        assertEquals(3, photo.length());
        try (Cursor row = app.context.getContentResolver().query(chosen.get()[0], null, null, null, null)) {
            row.moveToFirst();
            assertEquals(photo.getAbsolutePath(), row.getString(row.getColumnIndexOrThrow("_data")));
        }

        // tapped again, the user backs out of the camera: the page gets no file and the unused file is deleted
        // (in this same test, as FileProvider keeps the storage root it first saw and each test has its own)
        chosen.set(null);
        tapFileInput(activity, page);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        app.waitFor("cancel", () -> chosen.get() != null);
        assertNull(chosen.get()[0]);
        assertFalse(photo.exists());
    }

    private void tapFileInput(RootActivityImpl activity, WebView page) {
        // the page's <input type=file> is tapped
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen.set(new Uri[] {uris == null ? null : uris[0]}), new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        app.waitFor("chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // get rather than peek removes the intent, so the next tap waits for a fresh one.
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1005, chooser.requestCode);
        // The camera intent is the first of the chooser's EXTRA_INITIAL_INTENTS, and its
        // EXTRA_OUTPUT must use the app's provider authority.
        Parcelable[] extra = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        output = ((Intent) extra[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.gartador.bacchus.provider", output.getAuthority());

        // the URI stands for the new, empty file in DCIM/Camera that the camera app is to fill
        String name;
        // The provider's DISPLAY_NAME gives the file name, which is joined with DCIM/Camera to
        // find the file on disk.
        try (Cursor file = app.context.getContentResolver().query(output, null, null, null, null)) {
            file.moveToFirst();
            name = file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        }
        photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        // The file must already exist at this point, before anything is written through the URI.
        assertTrue(photo.exists());
    }
}
