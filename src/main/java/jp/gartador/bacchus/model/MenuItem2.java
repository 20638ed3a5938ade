/*
 * Plain holder for one menu entry: six text properties that start empty and are stored by their
 * setters exactly as given, plus a list of further MenuItem2 entries.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

public class MenuItem2 {
	// メニュー項目
	private String title = "";
	private String iconImageUrl = "";
	private String colorCode = "";
	private String menuTitle = "";
	private String menuKey = "";
	private String membershipName = "";

	/**
	 * Starts as an empty list and holds MenuItem2 entries, so items can nest.
	 */
	private ArrayList<MenuItem2> children = new ArrayList<MenuItem2>();

	// タイトル取得
	public String getTitle(){
		return title;
	}

	// タイトル設定
	public void setTitle(String value){
		title = value;
	}

	// アイコンイメージURL取得
	public String getIconImageUrl(){
		return iconImageUrl;
	}

	// アイコンイメージURL設定
	public void setIconImageUrl(String value){
		iconImageUrl = value;
	}

	// カラーコード取得
	public String getColorCode(){
		return colorCode;
	}

	// カラーコード設定
	public void setColorCode(String value){
		colorCode = value;
	}

	// メニュータイトル取得
	public String getMenuTitle(){
		return menuTitle;
	}

	// メニュータイトル設定
	public void setMenuTitle(String value){
		menuTitle = value;
	}

	// メニューキー取得
	public String getMenuKey(){
		return menuKey;
	}

	// メニューキー設定
	public void setMenuKey(String value){
		menuKey = value;
	}

	// 会員証名取得
	public String getMembershipName(){
		return membershipName;
	}

	// 会員証名設定
	public void setMembershipName(String value){
		membershipName = value;
	}

}
