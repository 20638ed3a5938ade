package jp.gartador.bacchus.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.custom_layout.NavigationButton;
import jp.gartador.bacchus.testing.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class J18SettingTest {
    private AppHarness app;

    @Before
    public void setUp() throws Exception {
        app = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    @Test
    public void explore() throws Exception {
        app.registeredUser();
        app.api.on("apps_request", "<root><app_name>Shop</app_name><app_version>1.0</app_version>"
                + "<theme_version>1.0</theme_version><language>ja</language><theme_id>1</theme_id>"
                + "<button_id1>1</button_id1><button_id2>1</button_id2><transcode>1</transcode><users_property_on>1</users_property_on><favorite_shop_flag>1</favorite_shop_flag>"
                + "<shops><resource><id>1</id><shop_name>Main shop</shop_name></resource><resource><id>2</id><shop_name>Second shop</shop_name></resource></shops></root>");
        RootActivityImpl activity = app.launchToTop();
        ViewGroup tab = app.fragment("fragment_footer").getView().findViewById(R.id.setting_frame);
        for (int i = 0; i < tab.getChildCount(); i++) if (tab.getChildAt(i) instanceof NavigationButton) tab.getChildAt(i).performClick();
        app.waitFor("setting", () -> app.fragment("MOVE_SETTING") != null && app.fragment("MOVE_SETTING").isResumed());
        app.waitFor("built", () -> ((ViewGroup) app.fragment("MOVE_SETTING").getView().findViewById(R.id.setting_frame)).getChildCount() > 0);
        dump(app.fragment("MOVE_SETTING").getView(), "");
        for (okhttp3.mockwebserver.RecordedRequest r : app.api.requests) System.out.println("REQ " + r.getPath() + " " + r.getBody().clone().readUtf8());
    }

    static void dump(View v, String ind) {
        System.out.println("V" + ind + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.getVisibility() != View.VISIBLE ? " HIDDEN" : "") + (v.hasOnClickListeners() ? " CLICK" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
