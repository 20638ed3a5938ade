/*
 * Loads an encrypted JSON configuration once and serves its values through typed getters. init
 * creates the single instance and reads the config: the asset named data is copied to data.dat,
 * CipherUtil decrypts it, and the text is parsed into one JSONObject that every getter reads. Each
 * getter looks up one key inside one named section (CONTAINER_SETTING, APP_BASE, GOOGLE, TWITTER,
 * ZUTTORIDE, API or URL_GET_POINT_UNIVA) and catches JSONException, so a missing section, missing
 * key or wrong type yields a fallback instead of an error. Most getters fall back to "", four
 * APP_BASE getters to null, getAnalyticsOptIn to false and getContainer to 0.
 */
package jp.gartador.bacchus.model;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import jp.gartador.bacchus.common.method.CipherUtil;
import jp.gartador.bacchus.common.method.CommonUtils;

public class AppConfig {
	/**
	 * Stays null until init runs; nothing else in this class assigns it.
	 */
	private static AppConfig instance = null;
	/**
	 * Replaced as a whole only when parsing succeeds, so a failed call to readConfigFile keeps the
	 * previous object.
	 */
	private JSONObject config = new JSONObject();

	/**
	 * Never creates the instance. Called before init, it returns null, and any getter call on that
	 * result throws NullPointerException.
	 */
	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds and reads the config; later calls, with any context, return at
	 * once, so init never re-reads the file.
	 */
	public static void init(Context context) {
		if (instance == null) {
			// The instance is stored before the file is read. If readConfigFile throws an
			// unchecked exception, instance is already non-null and later init calls will not
			// retry.
			instance = new AppConfig();
			instance.readConfigFile(context);
		}
	}

	/**
	 * 設定ファイルを読み込んで、JSONオブジェクトに変換する。
	 */
	public void readConfigFile(Context context) {
		// The asset is copied to data.dat before decryption, because decryptConfigFile reads that
		// file. If the copy or the parse fails, config stays empty and every getter returns its
		// fallback.
		try {
			// data.dat を準備
			CommonUtils.copyAsset(context, "data", "data.dat");
			// 復号してJSONObjectに変換
			String decrypted = CipherUtil.decryptConfigFile(context);
			// Only IOException and JSONException are caught below; any other exception from
			// copying, decrypting or parsing propagates out of readConfigFile and init.
			config = new JSONObject(decrypted);
		} catch (IOException | JSONException e) {
		}
	}

	/**
	 * コンテナアプリID
	 */
	public String getContainerAppId() {
		// getJSONObject throws when CONTAINER_SETTING is absent or not an object, and getString
		// throws when the key is absent; both land in the same catch and give "".
		try {
			return config.getJSONObject("CONTAINER_SETTING").getString("container_app_id");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * コンテナ設定パラメータ－暗号化鍵
	 *
	 * @return 暗号化鍵
	 */
	public String getConfigKey() {
		// Returns "" rather than null when absent, so a null check cannot tell a configured empty
		// key from a missing one.
		try {
			return config.getJSONObject("CONTAINER_SETTING").getString("config_key");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * コンテナ設定パラメータ－初期化ベクトル
	 *
	 * @return 初期化ベクトル
	 */
	public String getConfigIv() {
		// The IV comes back as the stored text; this method does no decoding into bytes.
		try {
			return config.getJSONObject("CONTAINER_SETTING").getString("config_iv");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * ユーザーID
	 */
	public String getUserId() {
		// Unlike the CONTAINER_SETTING getters, the APP_BASE getters for user_id, user_pass,
		// pref_key and zip_password return null on failure, so callers must null-check their
		// results.
		try {
			return config.getJSONObject("APP_BASE").getString("user_id");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * ユーザーパスワード
	 */
	public String getUserPass() {
		try {
			return config.getJSONObject("APP_BASE").getString("user_pass");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 保存キー
	 */
	public String getPrefKey() {
		try {
			return config.getJSONObject("APP_BASE").getString("pref_key");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * ZIPファイルのパスワード
	 */
	public String getZipPassword() {
		try {
			return config.getJSONObject("APP_BASE").getString("zip_password");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 登録ID
	 */
	public String getRegistrationId() {
		// Although it reads APP_BASE, this getter falls back to "" rather than null. The key
		// "registration_ID" is matched case-sensitively.
		try {
			return config.getJSONObject("APP_BASE").getString("registration_ID");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Returns a boxed Boolean, but the fallback false is autoboxed and getBoolean yields a
	 * primitive, so this method never returns null. The key is read as spelled, "ANALITICS_OPT".
	 */
	public Boolean getAnalyticsOptIn() {
		try {
			return config.getJSONObject("GOOGLE").getBoolean("ANALITICS_OPT");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Reads the same GOOGLE section as getAnalyticsOptIn, with the key "ANALITICS" as spelled, and
	 * returns "" when it is absent.
	 */
	public String getAnalyticsId() {
		try {
			return config.getJSONObject("GOOGLE").getString("ANALITICS");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Both TWITTER getters give "" when the section or the key is missing, so "" covers both an
	 * empty value and an absent one.
	 */
	public String getTwitterKey() {
		try {
			return config.getJSONObject("TWITTER").getString("KEY");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getTwitterSecret() {
		try {
			return config.getJSONObject("TWITTER").getString("SECRET");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * ZUTTORIDE credentials use the same lookup: this getter reads zuttoride_user_id and
	 * getZuttoridePass reads zuttoride_user_pass.
	 */
	public String getZuttorideUserId() {
		try {
			return config.getJSONObject("ZUTTORIDE").getString("zuttoride_user_id");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getZuttoridePass() {
		try {
			return config.getJSONObject("ZUTTORIDE").getString("zuttoride_user_pass");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * From here on the getters read the API section. Each returns "" if API or its key is missing,
	 * so a caller building a request gets an empty string rather than an exception.
	 */
	public String getBaseUrl() {
		try {
			return config.getJSONObject("API").getString("base_url");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getLanguageUrl() {
		try {
			return config.getJSONObject("API").getString("get_language");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getRetryDownloadUrl() {
		try {
			return config.getJSONObject("API").getString("get_retry_download");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getThemeIdUrl() {
		try {
			return config.getJSONObject("API").getString("get_theme_id");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getVersionUpdateUrl() {
		try {
			return config.getJSONObject("API").getString("get_version_update");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getAppsRequestUrl() {
		try {
			return config.getJSONObject("API").getString("apps_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getUserRequestUrl() {
		try {
			return config.getJSONObject("API").getString("user_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getUserCheckRequestUrl() {
		try {
			return config.getJSONObject("API").getString("user_check_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getUserUpdateRequestUrl() {
		try {
			return config.getJSONObject("API").getString("user_update_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getImageRegistUrl() {
		try {
			return config.getJSONObject("API").getString("image_regist");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getImageRequestUrl() {
		try {
			return config.getJSONObject("API").getString("image_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getStampRequestUrl() {
		try {
			return config.getJSONObject("API").getString("stamp_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getStampAddRequestUrl() {
		try {
			return config.getJSONObject("API").getString("stamp_add_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getStampCouponRequestUrl() {
		try {
			return config.getJSONObject("API").getString("stamp_coupon_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getReserveRequestUrl() {
		try {
			return config.getJSONObject("API").getString("reserve_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getReserveAddRequestUrl() {
		try {
			return config.getJSONObject("API").getString("reserve_add_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getTimelineRequestUrl() {
		try {
			return config.getJSONObject("API").getString("timeline_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getTimelineAddRequestUrl() {
		try {
			return config.getJSONObject("API").getString("timeline_add_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getNewsRequestUrl() {
		try {
			return config.getJSONObject("API").getString("news_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getNewsReadRequestUrl() {
		try {
			return config.getJSONObject("API").getString("news_read_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getMenuRequestUrl() {
		try {
			return config.getJSONObject("API").getString("menu_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCouponRequestUrl() {
		try {
			return config.getJSONObject("API").getString("coupon_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCouponAddRequestUrl() {
		try {
			return config.getJSONObject("API").getString("coupon_add_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCouponUseRequestUrl() {
		try {
			return config.getJSONObject("API").getString("coupon_use_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCouponScratchRequestUrl() {
		try {
			return config.getJSONObject("API").getString("coupon_scratch_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getFavoriteRequestUrl() {
		try {
			return config.getJSONObject("API").getString("favorite_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getFavoriteRegistRequestUrl() {
		try {
			return config.getJSONObject("API").getString("favorite_regist_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getFavoriteDeleteRequestUrl() {
		try {
			return config.getJSONObject("API").getString("favorite_delete_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getBeaconRequestUrl() {
		try {
			return config.getJSONObject("API").getString("beacon_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getBeaconAdRequestUrl() {
		try {
			return config.getJSONObject("API").getString("beacon_ad_request");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The key is "download_laguage" exactly as written; renaming it in the config file without
	 * changing this string makes the getter return "".
	 */
	public String getDownloadLanguageUrl() {
		try {
			return config.getJSONObject("API").getString("download_laguage");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getDownloadTemplateUpdateUrl() {
		try {
			return config.getJSONObject("API").getString("download_template_update");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getDownloadCommonUrl() {
		try {
			return config.getJSONObject("API").getString("download_common");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getUserRegistUrl() {
		try {
			return config.getJSONObject("API").getString("user_regist_url");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * update_language is a separate key from download_laguage and get_language, and each getter
	 * reads only its own key.
	 */
	public String getUpdateLanguageUrl() {
		try {
			return config.getJSONObject("API").getString("update_language");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getQrcodeCheckUrl() {
		try {
			return config.getJSONObject("API").getString("qrcode_check");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * getPointUrl reads API's get_point, while getPointServiceUrl further down reads url_get_point
	 * from URL_GET_POINT_UNIVA; the two are separate values.
	 */
	public String getPointUrl() {
		try {
			return config.getJSONObject("API").getString("get_point");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getTicketRequestUrl() {
		try {
			return config.getJSONObject("API").getString("ticket_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getTicketReadRequestUrl() {
		try {
			return config.getJSONObject("API").getString("ticket_read_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getFuturepayApiUrl() {
		try {
			return config.getJSONObject("API").getString("futurepay_api");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getFuturepayApiRegistUrl() {
		try {
			return config.getJSONObject("API").getString("futurepay_api_regist");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getSearchAppOmiseUrl() {
		try {
			return config.getJSONObject("API").getString("search_app_omise");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Reads config_base, a different key from base_url in the same section.
	 */
	public String getConfigBaseUrl() {
		try {
			return config.getJSONObject("API").getString("config_base");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getUserUnreadUrl() {
		try {
			return config.getJSONObject("API").getString("user_unread");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getBeaconNoticeRequestUrl() {
		try {
			return config.getJSONObject("API").getString("beacon_notice_request");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getBasisRequestUrl() {
		try {
			return config.getJSONObject("API").getString("basis_request");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The ctc_* getters below each read their own key of the API section; none of them is built
	 * from ctc_base.
	 */
	public String getCtcBaseUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_base");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcDeviceAuthUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_device_auth");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcMembersAuthUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_members_auth");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcLinksCardUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_links_card");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcLinksNewsUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_links_news");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcAmountUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_amount");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcForgetPasswordUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_forget_password");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcEfiendsRegistUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_efiends_regist");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getCtcRequestCodeUrl() {
		try {
			return config.getJSONObject("API").getString("ctc_request_code");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getStampQuantityUrl() {
		try {
			return config.getJSONObject("API").getString("stamp_quantity");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Like every getter here, the lookup runs on each call against the current config object, so
	 * the value changes only if readConfigFile replaces that object.
	 */
	public String getTokenNewUrl() {
		try {
			return config.getJSONObject("API").getString("token_new");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The next four getters read URL_GET_POINT_UNIVA instead of API, with the same "" fallback.
	 */
	public String getUserLoginUrl() {
		try {
			return config.getJSONObject("URL_GET_POINT_UNIVA").getString("url_user_login");
		} catch (JSONException e) {
			return "";
		}
	}
	public String getPointServiceUrl() {
		try {
			return config.getJSONObject("URL_GET_POINT_UNIVA").getString("url_get_point");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getPointServiceClientId() {
		try {
			return config.getJSONObject("URL_GET_POINT_UNIVA").getString("client_id_univa");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getPointServiceStoreUrl() {
		// Returns the url_store_univa value as stored; no URL validation happens here.
		try {
			return config.getJSONObject("URL_GET_POINT_UNIVA").getString("url_store_univa");
		} catch (JSONException e) {
			return "";
		}
	}


	/**
	 * Falls back to 0 when CONTAINER_SETTING or container is missing or the value cannot be read
	 * as an int, so a fallback looks the same as a configured 0.
	 */
	public int getContainer() {
		try {
			return config.getJSONObject("CONTAINER_SETTING").getInt("container");
		} catch (JSONException e) {
			return 0;
		}
	}
}
