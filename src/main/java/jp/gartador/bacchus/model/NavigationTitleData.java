/*
 * Holds a navigation title's text with its size, color and bold flag; being Serializable, it can
 * be saved or passed as a single object. The no-arg constructor leaves the text empty, size and
 * color at 0 and bold off.
 */
package jp.gartador.bacchus.model;

import java.io.Serializable;

//　タイトルやフォントデータ用クラス
public class NavigationTitleData implements Serializable {

    public String titleText = "";
    public float textSize;
    public int textColor;
    public boolean isBold;

    public NavigationTitleData(){

    }

    public NavigationTitleData(String txt, float size, int color, boolean bold) {
        this.titleText = txt;
        this.textSize = size;
        this.textColor = color;
        this.isBold = bold;
    }
}
