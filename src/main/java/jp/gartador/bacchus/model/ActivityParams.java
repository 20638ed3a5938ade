package jp.gartador.bacchus.model;

import android.os.Bundle;

/**
 * 画面遷移のパラメータクラス
 *   画面遷移の命令元、命令先にパラメータを渡す際に使用します
 */
public class ActivityParams {

	/**
	 * Fields are plain holders; nothing here validates code or message.
	 */
	private int code = 0;
	private String message = "";
	private Bundle extras = null;

	/**
	 * 画面遷移パラメータ クラスのコンストラクタ
	 */
	public ActivityParams() {
		code = 0;
		message = "";
		extras = null;
	}
	/**
	 * 画面遷移結果コードのセッター
	 */
	public void setCode(int code) {
		this.code = code;
	}
	/**
	 * 画面遷移結果コードのゲッター
	 * @return 画面遷移結果コード
	 */
	public int getCode() {
		return code;
	}
	/**
	 * 画面遷移先へ渡すパラメータを設定する
	 * @param msg
	 */
	public void setMessage(String msg) {
		this.message = msg;
	}
	/**
	 * 画面遷移先へ渡すパラメータの取得
	 * @return 画面遷移パラメータ
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * 画面遷移先へ渡すパラメータを設定する
	 * @param extras パラメータバンドル
	 */
	public void setExtras(Bundle extras) {
		// The bundle is stored by reference, so later changes to it are seen through getExtras.
		this.extras = extras;
	}
	/**
	 * 画面遷移先へ渡すバンドルパラメータを取得する
	 * @return
	 */
	public Bundle getExtras() {
		return this.extras;
	}
}
