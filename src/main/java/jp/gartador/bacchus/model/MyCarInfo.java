/*
 * Collects the fields of a login reply as the base parser reports each value. Only values directly
 * under the root tag are kept. Each of result_code, token, apps_id and card_color overwrites its
 * field, so a repeated tag leaves the last value, and a missing tag reads as "".
 */
package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * 会員ログイン(ずっとライド / ユーメディア)の結果とアプリ情報
 *
 * &lt;root&gt;&lt;result_code&gt;1&lt;/result_code&gt;&lt;token/&gt;&lt;apps_id/&gt;&lt;card_color/&gt;&lt;/root&gt; を解析する。
 * result_code は 1 が成功、4 が有効期限切れ。
 */
public class MyCarInfo extends XmlResultParser {

    private String resultCode = "";
    private String token = "";
    private String cardColor = "";

    /**
     * アプリID
     */
    public String appsId = "";

    @Override
    protected void onValue(String tag, String name, String value) {
        // Other tags and null names or values are dropped, so fields keep their previous values.
        if (!tag.equals("root") || name == null || value == null) {
            return;
        }
        if (name.equals("result_code")) {
            resultCode = value;
        } else if (name.equals("token")) {
            token = value;
        } else if (name.equals("apps_id")) {
            appsId = value;
        } else if (name.equals("card_color")) {
            cardColor = value;
        }
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getToken() {
        return token;
    }

    public String getCardColor() {
        return cardColor;
    }
}
