/*
 * Reads an incoming Android Uri and, for recognised account links, builds a web URL for the
 * caller. parse must run first: it stores the scheme, host, split path, query and view parameter.
 * handle then requires the activity's isSanAiOilApp flag and the expected host, and matches the
 * path account/password or account/mail. On a match it sets the two reset flags and fills
 * resultUrl from two string resources plus the link's token.
 */
package jp.gartador.bacchus.model;

import android.net.Uri;
import android.text.TextUtils;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.method.CommonUtils;

public class DeepLinkParser {

    private RootActivityImpl activity;
    Uri     uri;
    String  scheme;
    String  host;
    String[]    pathSegments;
    String  query;
    /**
     * Value of the view query parameter; Uri.getQueryParameter leaves it null when the link has no
     * view.
     */
    public String view;
    public boolean resetRequested;
    public String resultUrl;
    public boolean passwordReset;

    public DeepLinkParser(RootActivityImpl activity) {
        this.activity = activity;
        uri = null;
        scheme = "";
        host = "";
        pathSegments = null;
        query = "";
        view = "";
        resetRequested = false;
        this.resultUrl = "";
        passwordReset = false;
    }

    private void parseView(Uri uri) {
        view = uri.getQueryParameter("view");
    }

    public void parse(Uri uri) {
        if (uri == null) {
            return;
        }
        this.uri = uri;
        scheme = uri.getScheme();
        host = uri.getHost();
        if (!TextUtils.isEmpty(uri.getPath())) {
            // Split with limit 0 keeps the leading empty segment and drops trailing ones, so
            // /account/password/ gives ["", "account", "password"] and the names sit at indexes 1
            // and 2.
            pathSegments = uri.getPath().split("/", 0);
        }
        query = uri.getQuery();
        parseView(uri);
    }

    /**
     * Reads the token from the Uri stored by parse; a link without a token yields the bare base
     * URL.
     */
    private void appendToken(String base) {
        if (activity.isSanAiOilApp) {
            String token = uri.getQueryParameter("token");
            this.resultUrl = base + (token == null ? "" : token);
        }
    }

    public boolean handle() {
        // Links are handled only in SanAiOil mode and when the host matches; parse must have
        // run first, or host is empty.
        if (!activity.isSanAiOilApp || !"partner.example".equals(host)) {
            return false;
        }
        if (pathSegments != null && pathSegments.length > 2) {
            if (pathSegments[1].equals("account") && pathSegments[2].equals("password")) {
                this.resetRequested = true;
                this.passwordReset = true;
                String baseUrl = CommonUtils.concat(activity.getString(R.string.sanaioil_web_base_url), activity.getString(R.string.sanaioil_url_forgotpass_reset));
                appendToken(baseUrl);
                return true;
            }
            if (pathSegments[1].equals("account") && pathSegments[2].equals("mail")) {
                this.resetRequested = true;
                this.passwordReset = false;
                String baseUrl = CommonUtils.concat(activity.getString(R.string.sanaioil_web_base_url), activity.getString(R.string.sanaioil_url_mail_reset));
                appendToken(baseUrl);
                return true;
            }
        }

        return false;
    }
}
