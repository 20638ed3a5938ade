package jp.gartador.bacchus.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

import jp.gartador.bacchus.OtherAppSteps;
import jp.gartador.bacchus.R;
import jp.gartador.bacchus.model.JavascriptBridge;
import jp.gartador.bacchus.testing.AppHarness;

/** Open the shop's web pages in the app, in the browser or in a PDF viewer, and use the JS bridge. */
@RunWith(RobolectricTestRunner.class)
public class ShopWebTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
        app.registeredUser();
        app.appSetting.put("member_url_part", "/member/").put("shop_url_part", "/shop/").put("store_url_part", "/store/");
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    /**
     * The homepage tab opens the member page in the app with the member number added; the page's
     * barcode button opens the scanner and gets the scanned code (of the shop's barcode type) back;
     * the open-web tab hands the shop's URL to the browser.
     */
    @Test
    public void memberPageInAppWithScannerBridgeAndShopPageInBrowser() throws Exception {
        app.appSetting.put("menu_navigation", "WEB,,homepage").put("coupon_navigation", "OPENWEB,,homepage");
        app.apps.put("web_link_mode", 1).put("web_url", "https://localhost/member/top").put("barcode_type", "1"); // EAN-13
        app.apps.getJSONArray("shops").getJSONObject(0).put("shop_url", "https://localhost/info/");
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        ShadowWebView page = page("https://localhost/member/top?members=0000007");

        ((JavascriptBridge.WebAppInterface) page.getJavascriptInterface("android")).launchBarcodeScanner();
        app.waitFor("scanner", () -> app.fragment("fragment_barcode") != null && app.fragment("fragment_barcode").isResumed());
        // what ZXing's decode thread hands the scanner view when it has read a code
        BarcodeView scanner = OtherAppSteps.views(app.fragment("fragment_barcode").getView(), DecoratedBarcodeView.class).get(0).getBarcodeView();
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        Message.obtain((Handler) handler.get(scanner), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result("4901234567894", null, null, BarcodeFormat.EAN_13), null)).sendToTarget();
        app.waitFor("scan result in the page", () -> page.getLastEvaluatedJavascript() != null);
        assertEquals("javascript:window.omise.barcodeScanCompleted('4901234567894')", page.getLastEvaluatedJavascript());

        OtherAppSteps.tab(app, R.id.coupon_frame);
        Intent browser = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://localhost/info/", browser.getDataString());
    }

    /**
     * The JS bridge is only on the shop's own https pages: a link on the member page to another site
     * loads without it (and no script over http is loaded), and back on the member page it is there again.
     */
    @Test
    public void linkToOtherSiteLoadsWithoutBridge() throws Exception {
        app.appSetting.put("menu_navigation", "WEB,,homepage");
        app.apps.put("web_link_mode", 1).put("web_url", "https://localhost/member/top");
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        ShadowWebView page = page("https://localhost/member/top?members=0000007");
        WebFragment web = (WebFragment) app.fragment("fragment_web");
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, web.webView.getSettings().getMixedContentMode());
        page.pushEntryToHistory("https://localhost/member/top?members=0000007");
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web.webView, "https://other.example/")); // loaded in place
        page.pushEntryToHistory("https://other.example/");
        assertNull(page.getJavascriptInterface("android"));

        web.frameLayout.findViewById(R.id.imageButton1).performClick(); // back
        assertNotNull(page.getJavascriptInterface("android"));
    }

    /** The payment page is loaded with the client id and secret headers; a PDF link goes to a PDF viewer. */
    @Test
    public void paymentPageGetsClientHeadersAndPdfOpensInViewer() throws Exception {
        app.appSetting.put("menu_navigation", "WEB,,homepage").put("coupon_navigation", "WEB,https://localhost/menu.pdf,menu");
        app.apps.put("payment_on", 1).put("payment_url", "https://localhost/pay/").put("payment_client_id", "client9")
                .put("payment_client_secret", "secret9");
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        Map<String, String> headers = page("https://localhost/pay/").getLastAdditionalHttpHeaders();
        assertEquals(Map.of("X-Pallet-Client-Id", "client9", "X-Pallet-Client-Secret", "secret9"), headers);

        OtherAppSteps.tab(app, R.id.coupon_frame);
        Intent pdf = OtherAppSteps.started(app);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://localhost/menu.pdf", pdf.getDataString());
        assertEquals("application/pdf", pdf.getType());
    }

    /** A stored cookie of the shop's with an empty value does not stop the member page from opening in the app. */
    @Test
    public void memberPageOpensWithEmptyCookie() throws Exception {
        app.appSetting.put("menu_navigation", "WEB,,homepage").put("cookie_names", new JSONObject().put("token", "/member/"));
        app.apps.put("web_link_mode", 1).put("web_url", "https://localhost/member/top");
        CookieManager.getInstance().setCookie("https://localhost/member/top", "token=");
        app.launchToTop();

        OtherAppSteps.tab(app, R.id.menu_frame);
        page("https://localhost/member/top?members=0000007");
    }

    /** Waits for the in-app web screen to load a page and checks its URL. */
    private ShadowWebView page(String url) {
        app.waitFor("web page", () -> app.fragment("fragment_web") != null
                && ((WebFragment) app.fragment("fragment_web")).webView != null
                && shadowOf(((WebFragment) app.fragment("fragment_web")).webView).getLastLoadedUrl() != null);
        WebView webView = ((WebFragment) app.fragment("fragment_web")).webView;
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        return shadowOf(webView);
    }
}
