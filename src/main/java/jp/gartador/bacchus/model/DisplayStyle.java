/*
 * Holds the layout of a screen's image, web view and buttons: visibility flags, sizes, positions
 * and scale, plus a reserve URL and member values. reset puts every field back to its initial
 * value. load overlays only the keys that are present and non-null in a JSON object, so loading
 * twice without reset keeps any value the second object omits. load sets loaded before reading and
 * stops at the first JSONException, leaving the fields after that point unchanged.
 */
package jp.gartador.bacchus.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayStyle {

    /**
     * 読み込み済かどうか
     */
    public boolean loaded = false;

    /**
     * スタイル
     */
    public String style = "";

    /**
     * 画像表示フラグ
     */
    public boolean imageVisible = true;

    /**
     * Webview表示フラグ
     */
    public boolean webviewVisible = false;

    /**
     * ボタン表示フラグ
     */
    public boolean buttonVisible = true;

    /**
     * 画像横幅
     */
    public double imageWidth = 1;

    /**
     * 画像高さ
     */
    public double imageHeight = 1;

    /**
     * 画像X座標
     */
    public double imageXPosition = 0;

    /**
     * 画像Y座標
     */
    public double imageYPosition = 0;

    /**
     * 画像テキストの表示フラグ
     */
    public boolean imageTextVisible = true;

    /**
     * 画像のコントローラーの表示フラグ
     */
    public boolean imageCtrlVisible = true;

    /**
     * Webview横幅
     */
    public double webviewWidth = 1;

    /**
     * Webview高さ
     */
    public double webviewHeight = 1;

    /**
     * Webview X座標
     */
    public double webviewXPosition = 0;

    /**
     * Webview Y座標
     */
    public double webviewYPosition = 0;

    /**
     * 予約URL
     */
    public String urlReserve = "";

    /**
     * memberIndex starts at 1 and, like the two member-type fields, changes only when load finds
     * its key.
     */
    public int memberIndex = 1;
    public boolean memberTypeEnable = false;
    public String memberType = "";

    /**
     * カスタムボタン(button1, button2 …)があるかどうか
     */
    public boolean customMenuEnabled = false;

    /**
     * 画像の拡大設定があるかどうか
     */
    public boolean scaleEnabled = false;

    /**
     * 画像の横倍率
     */
    public float scaleX = 1;

    /**
     * 画像の縦倍率
     */
    public float scaleY = 1;

    /**
     * 画像の影の表示フラグ
     */
    public boolean showShadow = false;



    /**
     * 読み込んだJSON
     */
    public JSONObject json = null;


    /**
     * @return 予約URL
     */
    public String getUrlReserve(){
        return urlReserve;
    }


    /**
     * 初期値に戻す
     */
    public void reset(){
        // Must set the same values as the field initializers, so a reset object matches a new one.
        loaded = false;

        style = "";

        imageVisible = true;

        webviewVisible = false;

        buttonVisible = true;

        imageWidth = 1;

        imageHeight = 1;

        imageXPosition = 0;

        imageYPosition = 0;

        imageTextVisible = true;

        imageCtrlVisible = true;

        webviewWidth = 1;

        webviewHeight = 1;

        webviewXPosition = 0;

        webviewYPosition = 0;

        urlReserve = "";

        memberIndex = 1;
        memberTypeEnable = false;
        memberType = "";

        customMenuEnabled = false;

        scaleEnabled = false;

        scaleX = 1;

        scaleY = 1;

        showShadow = false;

        json = null;

    }

    /**
     * JSONから設定を読み込み、ロード済にする
     */
    public void load(JSONObject jsonObject){

        try {
            // loaded is set before any key is read, so it stays true even when a JSONException
            // cuts the load short. A null argument throws NullPointerException, which this catch
            // does not handle.
            loaded = true;

            // isNull is true both for a missing key and for JSON null, so either case leaves the
            // current value.
            if(jsonObject.isNull("style") == false){
                style = jsonObject.getString("style");
            }
            if(jsonObject.isNull("image_visible") == false){
                // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case;
                // any other value throws and ends the load.
                imageVisible = jsonObject.getBoolean("image_visible");
            }
            if(jsonObject.isNull("webview_visible") == false){
                webviewVisible = jsonObject.getBoolean("webview_visible");
            }
            if(jsonObject.isNull("button_visible") == false){
                buttonVisible = jsonObject.getBoolean("button_visible");
            }


            // image
            if(jsonObject.isNull("image") == false) {
                JSONObject obj = jsonObject.getJSONObject("image");

                if(obj.isNull("width") == false){
                    // getDouble also accepts numeric strings, e.g. "0.5" gives 0.5.
                    imageWidth = obj.getDouble("width");
                }
                if(obj.isNull("height") == false){
                    imageHeight = obj.getDouble("height");
                }
                if(obj.isNull("x_position") == false){
                    imageXPosition = obj.getDouble("x_position");
                }
                if(obj.isNull("y_position") == false){
                    imageYPosition = obj.getDouble("y_position");
                }
                if(obj.isNull("text_visible") == false){
                    imageTextVisible = obj.getBoolean("text_visible");
                }
                if(obj.isNull("ctrl_visible") == false){
                    imageCtrlVisible = obj.getBoolean("ctrl_visible");
                }
                // Either scale key on its own sets scaleEnabled, e.g. only scale_x 1.5 gives
                // scaleX 1.5, scaleY 1 and scaleEnabled true.
                if(obj.isNull("scale_x") == false){
                    scaleX = (float) obj.getDouble("scale_x");
                    scaleEnabled = true;
                }
                if(obj.isNull("scale_y") == false){
                    scaleY = (float) obj.getDouble("scale_y");
                    scaleEnabled = true;
                }
                if(obj.isNull("shadow_visible") == false){
                    showShadow = obj.getBoolean("shadow_visible");
                }
            }

            // webview
            if(jsonObject.isNull("webview") == false) {
                JSONObject obj = jsonObject.getJSONObject("webview");

                if(obj.isNull("width") == false){
                    webviewWidth = obj.getDouble("width");
                }
                if(obj.isNull("height") == false){
                    webviewHeight = obj.getDouble("height");
                }
                if(obj.isNull("x_position") == false){
                    webviewXPosition = obj.getDouble("x_position");
                }
                if(obj.isNull("y_position") == false){
                    webviewYPosition = obj.getDouble("y_position");
                }
                if(obj.isNull("url_reserve") == false){
                    urlReserve = obj.getString("url_reserve");

                }
            }

            if(jsonObject.isNull("member_index") == false){
                // getInt truncates a fractional number, e.g. 2.9 gives 2.
                memberIndex = jsonObject.getInt("member_index");
            }

            if(jsonObject.isNull("member_type_enable") == false){
                memberTypeEnable = jsonObject.getBoolean("member_type_enable");
            }

            if(jsonObject.isNull("member_type") == false){
                memberType = jsonObject.getString("member_type");
            }
            // Unlike the other fields, this is recomputed on every load from the presence of
            // button1 alone, so even a null button1 counts.
            customMenuEnabled = jsonObject.has("button1");



            // Keeps a reference to the object passed in, not a copy, and is reached only when no
            // JSONException occurred.
            json = jsonObject;

        } catch (JSONException e) {
        }
    }


}
