/*
 * Holds public display settings, plus the screen width and height passed to setScreenSize, which
 * overwrites both on each call.
 */
package jp.gartador.bacchus.model;

/**
 * 画面表示の状態
 */
public class StateStore {

    /**
     * 表示タイプ
     */
    public int displayType;

    /**
     * メニューの区切り線の色
     */
    public int dividerColor;

    private float screenWidth;
    private float screenHeight;

    /**
     * 画面サイズを保持する
     */
    public void setScreenSize(float width, float height) {
        screenWidth = width;
        screenHeight = height;
    }
}
