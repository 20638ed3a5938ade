/*
 * Connects a WebView page to native code in both directions. Methods of WebAppInterface, once
 * exposed to the page's JavaScript, forward each call to the registered NavigationListener.
 * handleMessage turns a barcode scan outcome into a javascript: URL held in scanResult for the
 * caller to load. Page calls do nothing until setListener has supplied a listener.
 */
package jp.gartador.bacchus.model;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

/**
 * WebView の JavaScript I/F ヘルパークラス
 */
public class JavascriptBridge {
	// バーコードスキャン実行リスナー
	public interface NavigationListener {
		public void onLaunchBarcodeScanner();

		public void onMoveSanAiOilSmsTel(String tel);
		public void onMoveHome();
		public void onMovePointMember();
		public void onMoveSanAiOilTutorial();
	};
	private NavigationListener listener  = null;

	// バーコードスキャン結果
	private String scanResult = "";

	// コンストラクタ
	public JavascriptBridge() {
		// インターフェースを生成する
		createInterface();
	}

	// バーコードスキャン結果
	public String getScanResult() {
		return scanResult;
	}
	public void setScanResult(String result) {
		scanResult = result;
	}

	/**
	 * ローカルでのコールバック関数処理
	 * @param className
	 * @param message
	 */
	public void handleMessage(String className,Object message) {
		if (TextUtils.isEmpty(className)) return;

		if (className.equals("omise_message_launch_barcode_scanner")) {
			// バーコードスキャンリクエスト
			String cmd = "";
			// message must be a String here; any other type throws ClassCastException.
			String barcode = (String)message;
			setScanResult("");
			if (!TextUtils.isEmpty(barcode)) {
				// JavaScript の文字列リテラルとして安全に埋め込む
				String escaped = barcode.replace("\\", "\\\\").replace("'", "\\'");
				// Backslashes are doubled before quotes are escaped, because the other order would
				// double the backslash added before each quote; for example a'b\c becomes a\'b\\c
				// inside the quoted argument.
				cmd = "javascript:window.omise.barcodeScanCompleted('"+escaped+"')";
			}
			else {
				// キャンセル時の処理
				cmd = "javascript:window.omise.barcodeScanFailed()";
			}
			setScanResult(cmd);
		}
	}

	/**
	 * バーコードスキャン用リスナーを登録する
	 * @param listener
	 */
	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}


	/**
	 * プラットフォーム インターフェース
	 */
	public WebAppInterface webInterface;
	public void createInterface() {
		webInterface = new WebAppInterface();
	}

	// WebView 用
	public class WebAppInterface {

		/**
		 * コンストラクタ
		 */
		WebAppInterface() {
		}

		/**
		 * バーコードスキャン起動処理
		 */
		@JavascriptInterface
		public void launchBarcodeScanner() {
			// Android calls JavascriptInterface methods on a WebView background thread rather than
			// the UI thread, so listener implementations receive these calls off the main thread.
			if (listener != null) {
				listener.onLaunchBarcodeScanner();
			}
		}

		@JavascriptInterface
		public void moveSanAiOilSmsTel(String tel) {
			if (listener != null) {
				listener.onMoveSanAiOilSmsTel(tel);
			}
		}
		@JavascriptInterface
		public void moveHome() {
			if (listener != null) {
				listener.onMoveHome();
			}
		}
		@JavascriptInterface
		public void movePointMember() {
			if (listener != null) {
				listener.onMovePointMember();
			}
		}
		@JavascriptInterface
		public void moveSanAiOilTutorial() {
			if (listener != null) {
				listener.onMoveSanAiOilTutorial();
			}
		}
	};
}
