/*
 * Builds a settings screen that shows either a frequently-asked-questions table (settingId 0) or a
 * how-to table (any other settingId) as collapsible rows under a header image. onCreate reads the
 * page id from the arguments and turns on the activity's progress indicator. onCreateView inflates
 * the layout once and starts a thread on this Runnable, which posts the real building work to the
 * main looper. That work adds the header, then the table, then hides the progress indicator. Each
 * table row is a SettingTableCell: a parent row toggles the visibility of the row whose tag is its
 * own id plus one, and all images are decoded from files under the SessionPrefs common path and
 * scaled by getAccelX.
 */
package jp.gartador.bacchus.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import java.io.File;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.storage.SessionPrefs;

// 設定画面 よくある質問・使い方テーブルクラス
public class SettingTableFragment extends AbstractCommonFragment implements Runnable {

	/**
	 * Kept across view recreation so the table is built only once; onCreateView returns it again
	 * and onDestroy clears it.
	 */
	RelativeLayout rootLayout;
	RootActivityImpl rootActivity;
	Resources resources;
	// 設定画面ページID
	int settingId = 0;

	// ヘッダーイメージの高さ
	int headerHeight = 0;

	boolean ready = false;
	boolean busy = false;

	/**
	 * Requires an arguments Bundle; a null one would throw before the page id is read.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passed as the first argument to listener.logEvent when a how-to link row is tapped.
		tag = "SettingTableFragment";

		// 設定画面ID取得
		Bundle bundle = getArguments();
		// Bundle.getInt returns 0 for a missing key, so the FAQ table is the default page.
		settingId = bundle.getInt("SETTING_ID");

		// The host activity must be a RootActivityImpl or this cast throws ClassCastException.
		rootActivity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();

		// ローディングを表示開始
		rootActivity.showProgress(true);
	}

	/**
	 * On the first call the layout is inflated and building starts; later calls reuse the kept
	 * layout, so the rows are never built twice for one instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		if (rootLayout != null) {
			// A view can have only one parent, so the kept layout is detached from its old
			// container before it is returned; adding it to a new parent otherwise throws
			// IllegalStateException.
			ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
		} else {
			// The layout is inflated and built whenever none is kept, including on restore from
			// saved state.
			if (rootLayout == null) {

				// Inflated with no parent; the fragment framework attaches the returned view.
				rootLayout = (RelativeLayout) getActivity()
						.getLayoutInflater().inflate(
								R.layout.fragment_setting_table, null);
				rootLayout.setBackgroundColor(Color.parseColor("#f3f0ea"));
				// The thread only posts a Runnable to the main looper, so the header and table are
				// added after this method has returned the layout.
				new Thread(this).start();
			}
		}
		return rootLayout;
	}

	/**
	 * Removing children and dropping the reference means a new instance of the view starts empty
	 * and is rebuilt by onCreateView.
	 */
	@Override
	public void onDestroy() {

		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();

		// rootActivity is set in onCreate, so it is normally present here; the check skips all
		// bottom-menu and footer changes if it is not.
		if (rootActivity != null) {
			rootActivity.clearBackFlag();

			// ボトムメニュー参照があれば
			if (rootActivity.bottomMenuFragment != null) {

				// Left and right icons and actions are set to codes 1 and 2 every time the page
				// resumes.
				rootActivity.bottomMenuFragment
						.setLeftIcon(1);
				rootActivity.bottomMenuFragment
						.setLeftAction(1);
				rootActivity.bottomMenuFragment
						.setRightIcon(2);
				rootActivity.bottomMenuFragment
						.setRightAction(2);
			}

			if (rootActivity.footerFragment != null) {
				// チケットナビゲーションビュー非表示
				rootActivity.setFooterFragmentVisible(false);
			}
		}
	}

	// ヘッダーイメージ配置
	private void addHeaderImage() {

		// The image path is the common prefix from SessionPrefs followed by a fixed relative file
		// name; the same pattern is used for every image on this screen.
		String file = SessionPrefs
				.getInstance(rootActivity.getApplicationContext())
				.getUrlCommonCommon()
				+ "setting/setting_table_header_img.png";

		Bitmap bmp = BitmapFactory.decodeFile(new File(file).getAbsolutePath());

		// Scaling is skipped when the factor is exactly 1. For example, a 300x120 bitmap with
		// factor 1.5 becomes 450x180.
		if (rootActivity.getAccelX() != 1.0f) {
			bmp = CommonUtils.scaleBitmap(
					bmp,
					bmp.getWidth() * rootActivity.getAccelX(),
					bmp.getHeight() * rootActivity.getAccelX());
		}
		// ヘッダーイメージ設定
		ImageView headerImage = new ImageView(getActivity());
		headerImage.setImageBitmap(bmp);
		// ルートレイアウトに追加
		rootLayout.addView(headerImage);
		// The scaled height is stored after scaling so both table builders can use it as the
		// table's top margin. addHeaderImage must therefore run before buildFaqContent or
		// buildHowtoContent.
		headerHeight = bmp.getHeight();
	}

	// よくある質問コンテンツ
	private void buildFaqContent() {

		// テーブルレイアウト配置位置制御オブジェクト取得
		FrameLayout base = (FrameLayout) ((ScrollView) rootLayout
				.findViewById(R.id.scrollView1))
				.findViewById(R.id.setting_table_frame);

		// Ｙ比への座標値調節用
		float adjust = rootActivity.getAccelY() * rootActivity.getAccelX();

		// The section title goes into rootLayout, not into the table frame. Its margins use
		// adjust: with getAccelX 1.5 and getAccelY 1.2, adjust is 1.8, so the top margin is 45 and
		// the left margin is (int) 39.6 = 39.
		String title = resources.getString(R.string.setting_table_faq);
		TextView titleLabel = new TextView(getActivity());
		titleLabel.setTextColor(Color.parseColor("#41413f"));
		// TextView.setTextSize(float) takes scaled-pixel units, so 15 becomes 22.5 sp when the X
		// factor is 1.5.
		titleLabel.setTextSize(15 * rootActivity.getAccelX());
		titleLabel.setTypeface(null, Typeface.BOLD);
		// 表示テキスト設定
		titleLabel.setText(title);
		// レイアウト
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.topMargin = (int) (25 * adjust);
		rlp.leftMargin = (int) (22 * adjust);
		titleLabel.setLayoutParams(rlp);

		rootLayout.addView(titleLabel);

		// テーブルレイアウト設定
		final RelativeLayout table = new RelativeLayout(getActivity());
		// The 18 rows are nine question/answer pairs. When isEuApp is set, only the first pair is
		// built.
		int cellCount = 18;
		if (rootActivity.isEuApp) {
			cellCount = 2;
		}
		SettingTableCell cell;
		for (int i = 0; i < cellCount; i++) {

			// 共通Cell設定
			cell = new SettingTableCell(getActivity());
			// Ids run from 1 to cellCount so that each row can be placed below id i, which is the
			// previous row. The same number is stored as an Integer tag, and the click handlers
			// find rows with findViewWithTag.
			cell.setId((i + 1));
			// ID取得用タグ追加
			cell.setTag((i + 1));

			// レイアウト
			rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// 前のセルの下に配置
			if (i > 0) {
				// The first row has no BELOW rule and sits at the top of the table.
				rlp.addRule(RelativeLayout.BELOW, i);
			}
			cell.setLayoutParams(rlp);

			// 行の位置により表示テキストを決定
			switch (i) {
			// Even indices hold question text and odd indices hold answer text. Each case falls
			// back to built-in text only when resources is null.
			case 0:
				if (resources != null) {
					title = resources.getString(R.string.faq_spec_title);
				} else {
					title = "推奨環境を教えて下さい。";
				}
				break;
			case 1:
				if (resources != null) {
					title = resources.getString(R.string.faq_spec_text);
				} else {
					title = "推奨環境は以下になります。\n" + "・iOS6以上\n" + "・Android OS 2.3以上";
				}
				break;
			case 2:
				if (resources != null) {
					title = resources.getString(R.string.faq_coupon_kind_title);
				} else {
					title = "クーポンの種類を教えて下さい。";
				}
				break;
			case 3:
				if (resources != null) {
					title = resources.getString(R.string.faq_coupon_kind_text);
				} else {
					title = "お店から発行されるクーポンと、"
							+ "スタンプが満了した際に発行されるクーポン、"
							+ "お誕生日の月に発行されるクーポンがあります。";

				}
				break;
			case 4:
				if (resources != null) {
					title = resources.getString(R.string.faq_coupon_used_title);
				} else {
					title = "クーポンの使い方を教えて下さい。";
				}
				break;
			case 5:
				if (resources != null) {
					title = resources.getString(R.string.faq_coupon_used_text);
				} else {
					title = "有効期限内にお店の係員までご提示下さい。" + "有効期限付きクーポンは、"
							+ "期限が過ぎますとリストから削除されます。";

				}
				break;
			case 6:
				if (resources != null) {
					title = resources
							.getString(R.string.faq_coupon_reversion_title);
				} else {
					title = "誤ってクーポンを利用するにしてしまいましたが、"
							+ "再発行をすることはできますか？";
				}
				break;
			case 7:
				if (resources != null) {
					title = resources
							.getString(R.string.faq_coupon_reversion_text);
				} else {
					title = "ご自身で「利用する」にしますと、"
							+ "使用済みとなりクーポンは削除されます。"
							+ "その後の再発行はできませんでの、"
							+ "ご注意ください。";

				}
				break;
			case 8:
				if (resources != null) {
					title = resources.getString(R.string.faq_stamp_get_title);
				} else {
					title = "スタンプはどうやってもらえるのですか？";
				}
				break;
			case 9:
				if (resources != null) {
					title = resources.getString(R.string.faq_stamp_get_text);
				} else {
					title = "お会計時にスタンプは付与されますが、"
							+ "詳しくはお店係員までお尋ね下さい。\n"
							+ "その他、アプリのインストール時にスタンプをプレゼント致しました。"
							+ "また、お友達にご紹介しアプリをインストールして頂けますと、スタンプをプレゼント致します。";
				}
				break;
			case 10:
				if (resources != null) {
					title = resources.getString(R.string.faq_stamp_complete_title);
				} else {
					title = "スタンプが貯まるとどうなるのですか？";
				}
				break;
			case 11:
				if (resources != null) {
					title = resources.getString(R.string.faq_stamp_complete_text);
				} else {
					title = "お得なクーポンをプレゼント致します。";
				}
				break;
			case 12:
				if (resources != null) {
					title = resources.getString(R.string.faq_history_title);
				} else {
					title = "来店履歴のタイムラインからお店にお問合せは出来るのですか？";
				}
				break;
			case 13:
				if (resources != null) {
					title = resources.getString(R.string.faq_history_text);
				} else {
					title = "来店履歴は、来店時のサービス内容を記録する事ができます。\n"
							+ "お店からのお礼やお知らせなどのメッセージが届きますが、お店へのメッセージを送信する機能はございません。";

				}
				break;
			case 14:
				if (resources != null) {
					title = resources.getString(R.string.faq_reserve_title);
				} else {
					title = "次回来店予定を登録するとどうなるのですか？";
				}
				break;
			case 15:
				if (resources != null) {
					title = resources.getString(R.string.faq_reserve_text);
				} else {
					title = "予約日の前日に、プッシュ通知にてお知らせ致します。";
				}
				break;
			case 16:
				if (resources != null) {
					title = resources.getString(R.string.faq_introduce_title);
				} else {
					title = "お友達にどうやって紹介するのですか？";
				}
				break;
			case 17:
				if (resources != null) {
					title = resources.getString(R.string.faq_introduce_text);
				} else {
					title = "「お友達に紹介」ボタンをタップすると、"
							+ "LINE、Tiwitter、Facebookで紹介することができる画面が表示されます。";
				}
				break;
			default:
				// Reached only if cellCount grows past 18, which gives an empty row.
				title = "";
				break;
			}

			// 行追加＆イベントリスナー追加
			table.addView(cell.buildRow(i, title));

			// 奇数項目は非表示にする
			if (i % 2 != 0) {
				// Answers start hidden. Each question at index i toggles the row tagged i + 2. For
				// example, the question at i = 4 has tag 5 and opens or closes the answer tagged
				// 6.
				cell.setVisibility(View.GONE);
			} else {
				final int tagId = i + 1;
				cell.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 自身のレイアウト参照取得
						SettingTableCell ownCell = (SettingTableCell) v;
						// 次のレイアウト参照取得
						SettingTableCell nextCell = (SettingTableCell) table
								.findViewWithTag((tagId + 1));

						// Guards a question row that has no following row, which would happen only
						// with an odd cellCount.
						if (nextCell == null) {
							return;
						}

						// When opening, updateIcon(false) switches to the down arrow; closing
						// restores the up arrow, which matches the state buildRow first draws.
						if (nextCell.getVisibility() == View.GONE) {
							// ヘッダー矢印アイコン更新
							ownCell.updateIcon(false);
							// 次の項目表示設定
							nextCell.setVisibility(View.VISIBLE);
						} else {
							// ヘッダー矢印アイコン更新
							ownCell.updateIcon(true);
							// 次の項目非表示設定
							nextCell.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		//テーブルレイアウトの配置座標設定
		FrameLayout.LayoutParams layoutPrm = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// マージン設定
		layoutPrm.topMargin = headerHeight;
		// The bottom margin of 150 * adjust leaves room below the table; the top margin of
		// headerHeight keeps the table clear of the header image inside the frame.
		layoutPrm.bottomMargin = (int) (150 * adjust);
		// 基本フレームに追加
		table.setLayoutParams(layoutPrm);
		// The black table background shows only where the cells do not cover it.
		table.setBackgroundColor(Color.BLACK);
		base.addView(table);
	}

	// 使い方コンテンツ
	private void buildHowtoContent() {
		// テーブルレイアウト配置位置制御オブジェクト取得
		FrameLayout base = (FrameLayout) ((ScrollView) rootLayout
				.findViewById(R.id.scrollView1))
				.findViewById(R.id.setting_table_frame);
		// ＹＸ比による拡縮制御
		float adjust = rootActivity.getAccelY() * rootActivity.getAccelX();
		// ヘッダ表示
		String title = resources.getString(R.string.setting_table_howto);
		TextView titleLabel = new TextView(getActivity());
		titleLabel.setTextColor(Color.parseColor("#41413f"));
		titleLabel.setTextSize(15 * rootActivity.getAccelX());
		titleLabel.setTypeface(null, Typeface.BOLD);
		// 表示テキスト設定
		titleLabel.setText(title);
		// レイアウト
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.topMargin = (int) (25 * adjust);
		rlp.leftMargin = (int) (22 * adjust);
		titleLabel.setLayoutParams(rlp);
		// ルートレイアウトに追加
		rootLayout.addView(titleLabel);

		// 使い方用テーブルレイアウト設定
		final RelativeLayout table = new RelativeLayout(getActivity());
		// Ten rows for isEuApp and seventeen otherwise. In lite mode some of the seventeen indices
		// are skipped in the switch below.
		int cellCount = 0;
		if (rootActivity.isEuApp) {
			cellCount = 10;
		} else {
			cellCount = 17;
		}
		SettingTableCell cell;
		// The row id is counted apart from the loop index because a skipped index (continue) never
		// reaches id++. This keeps the ids contiguous, so the BELOW rule always points at the last
		// row actually added.
		int id = 1;
		for (int i = 0; i < cellCount; i++) {

			// 共通Cell設定
			cell = new SettingTableCell(getActivity());
			cell.setId(id);
			// ID取得用タグ追加
			cell.setTag(id);
			// レイアウト
			rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// 前のセルの下に配置
			if (i > 0) {
				// Uses id - 1 rather than i, because after skipped indices the previous added
				// row's id differs from the loop index.
				rlp.addRule(RelativeLayout.BELOW, (id - 1));
			}
			cell.setLayoutParams(rlp);
			// Cleared for each row so that text from an earlier iteration is never reused.
			title = null;
			// テーブルレイアウト上の位置により表示内容を決定させる
			boolean childFlag = false;
			// childFlag marks a row that starts hidden under a parent. linkFlag marks a row that
			// opens another settings page instead of expanding. The two flags together pick the
			// row style passed to buildRowFor.
			boolean linkFlag = false;
			if (rootActivity.isEuApp) {
				switch (i) {
				case 0:
					if (resources != null) {
						title = resources.getString(R.string.howto_add_member_title);
					} else {
						title = "クーポン";
					}
					break;
				case 1:
					childFlag = true;
					if (resources != null) {
						title = resources.getString(R.string.howto_add_member_text);
					} else {
						title = "お店で使えるお得なクーポンが配信されます。";
					}
					break;
				case 2:
					if (resources != null) {
						title = resources.getString(R.string.howto_news_title);
					} else {
						title = "ニュース";
					}
					break;
				case 3:
					childFlag = true;
					if (resources != null) {
						title = resources
								.getString(R.string.howto_news_text_zuttoride);
					} else {
						title = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
					}
					break;

				case 4:
					if (resources != null) {
						title = resources
								.getString(R.string.howto_request_load_service_title_zuttoride);
					} else {
						title = "メニュー";
					}
					break;
				case 5:
					childFlag = true;
					if (resources != null) {
						title = resources
								.getString(R.string.howto_request_load_service_text_zuttoride);
					} else {
						title = "お店の商品やサービスなどを確認出来ます。";
					}
					break;
				case 6:
					if (resources != null) {
						title = resources.getString(R.string.howto_stamp_title);
					} else {
						title = "";
					}
					break;
				case 7:
					childFlag = true;
					if (resources != null) {
						title = resources
								.getString(R.string.howto_stamp_text_zuttoride);
					} else {
						title = "";
					}
					break;
				case 8:
					if (resources != null) {
						title = resources
								.getString(R.string.howto_setting_title);
					} else {
						title = "";
					}
					break;
				case 9:
					childFlag = true;
					if (resources != null) {
						title = resources
								.getString(R.string.howto_setting_text_zuttoride);
					} else {
						title = "";
					}
					break;
				default:
					title = "";
					break;
				}
			} else {
				switch (i) {
				case 0:
					if (resources != null) {
						title = resources.getString(R.string.howto_coupon_title);
					} else {
						title = "クーポン";
					}
					break;
				case 1:
					childFlag = true;
					if (resources != null) {
						title = resources.getString(R.string.howto_coupon_text);
					} else {
						title = "お店で使えるお得なクーポンが配信されます。";
					}
					break;
				case 2:
					if (resources != null) {
						title = resources.getString(R.string.howto_news_title);
					} else {
						title = "ニュース";
					}
					break;
				case 3:
					childFlag = true;
					if (resources != null) {
						title = resources.getString(R.string.howto_news_text);
					} else {
						title = "お店からのお知らせが配信されます。セールなどのタイムリーな情報など、確認出来ます。";
					}
					break;

				case 4:
					if (resources != null) {
						title = resources
								.getString(R.string.howto_menu_title);
					} else {
						title = "メニュー";
					}
					break;
				case 5:
					childFlag = true;
					if (resources != null) {
						title = resources
								.getString(R.string.howto_menu_text);
					} else {
						title = "お店の商品やサービスなどを確認出来ます。";
					}
					break;

				case 6:
					// In lite mode, indices 6 to 12, 15 and 16 are skipped. The cell created for
					// the skipped index is discarded without being added. For example, lite mode
					// gives ids 1 to 6 for indices 0 to 5, then ids 7 and 8 for indices 13 and 14,
					// which is 8 rows in all.
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						if (resources != null) {
							title = resources
									.getString(R.string.howto_history_title);
						} else {
							title = "来店履歴";
						}
						break;
					}
				case 7:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						childFlag = true;
						// Index 7 (id 8) and index 8 (id 9) are both children and links. They
						// start hidden and are revealed together by the history title row at id 7.
						linkFlag = true;
						if (resources != null) {
							title = resources
									.getString(R.string.howto_history_reserve_text);
						} else {
							title = "次回来店予定とは";
						}
						break;
					}

				case 8:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						childFlag = true;
						linkFlag = true;
						if (resources != null) {
							title = resources
									.getString(R.string.howto_history_timeline_text);
						} else {
							title = "タイムラインとは";
						}
						break;
					}
				case 9:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						if (resources != null) {
							title = resources
									.getString(R.string.howto_introduce_title);
						} else {
							title = "お友達に紹介";
						}
						break;
					}
				case 10:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						childFlag = true;
						if (resources != null) {
							title = resources
									.getString(R.string.howto_introduce_text);
						} else {
							title = "お友達にご紹介してスタンプをGET!\n"
									+ "お友達がこのアプリをインストールして、あなたの紹介番号を入力した時点でスタンプをプレゼント！\n"
									+ "※スタンププレゼントは、お一人10人までとなります。";
						}
						break;
					}
				case 11:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						if (resources != null) {
							title = resources.getString(R.string.howto_stamp_title);
						} else {
							title = "スタンプ";
						}
						break;
					}
				case 12:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						childFlag = true;
						if (resources != null) {
							title = resources.getString(R.string.howto_stamp_text);
						} else {
							title = "スタンプを貯めてお得なクーポンをGETしよう!クーポンは、来店時に係員までご提示下さい。";
						}
						break;
					}
				case 13:
					if (resources != null) {
						title = resources
								.getString(R.string.howto_setting_title);
					} else {
						title = "設定";
					}
					break;
				case 14:
					childFlag = true;
					if (resources != null) {
						title = resources
								.getString(R.string.howto_setting_text);
					} else {
						title = "誕生日を登録することで、誕生日の月に素敵なクーポンをプレゼント!\n"
								+ "その他、通知設定やよくある質 問、アプリの使い方などがご確認頂けます。";
					}
					break;
				case 15:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {

						if (resources != null) {
							title = resources
									.getString(R.string.howto_access_title);
						} else {
							title = "アクセス";
						}
						break;
					}
				case 16:
					if (rootActivity.flagLiteMode) {
						continue;
					} else {
						childFlag = true;
						if (resources != null) {
							title = resources.getString(R.string.howto_access_text);
						} else {
							title = "店舗の住所や電話番号などの店舗情報を確認出来ます。";
						}
						break;
					}
				default:
					title = null;
					break;
				}
			}

			// 行追加＆イベントリスナー追加
			table.addView(cell.buildRowFor(childFlag, title, linkFlag));
			// Child rows, including link rows, start hidden and get no expand handler. Parent rows
			// get a toggle handler unless they are also links.
			if (childFlag) {
				// 子項目は非表示にする
				cell.setVisibility(View.GONE);
			} else {
				final int tagId = id;
				if (!linkFlag) {
					// リンクフラグがないセルのみ
					cell.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 自身のレイアウト参照取得
							SettingTableCell ownCell = (SettingTableCell) v;
							// 次のレイアウト参照取得
							SettingTableCell nextCell = (SettingTableCell) table
									.findViewWithTag((tagId + 1));

							if (nextCell == null) {
								return;
							}

							if (nextCell.getVisibility() == View.GONE) {
								// ヘッダー矢印アイコン更新
								ownCell.updateIcon(false);
								// 次の項目表示設定
								nextCell.setVisibility(View.VISIBLE);
							} else {
								// ヘッダー矢印アイコン更新
								ownCell.updateIcon(true);
								// 次の項目非表示設定
								nextCell.setVisibility(View.GONE);
							}
							// 来店履歴セルの場合
							if(tagId == 7 && !rootActivity.flagLiteMode && !rootActivity.isEuApp){
								// 次の次の項目の表示有無を設定
								SettingTableCell secondCell = (SettingTableCell) table
										.findViewWithTag((tagId + 2));
								// Applies only in full non-EU mode, where id 7 is the history
								// title and both link rows, ids 8 and 9, sit under it. In lite
								// mode or the EU table, id 7 is another title, so only one row is
								// toggled. secondCell is toggled by its own visibility, so the two
								// link rows stay in step only while they start in the same state.
								if (secondCell.getVisibility() == View.GONE) {
									secondCell.setVisibility(View.VISIBLE);
								} else {
									secondCell.setVisibility(View.GONE);
								}
							}
						}
					});
				}
			}
			// リンクセルにクリックイベント追加
			if (!rootActivity.flagLiteMode && linkFlag) {
				// Link rows get this handler in place of a toggle. Id 8 puts SETTING_ID 0 into the
				// bundle and any other link id (9) puts 1. The bundle is then passed to
				// listener.logEvent with this fragment's tag.
				final int tagId = id;
				cell.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// 設定種別キーに種別セット
						if (tagId == 8) {
							bundle.putInt("SETTING_ID", 0);
						} else {
							bundle.putInt("SETTING_ID", 1);
						}
						// 設定画面遷移
						listener.logEvent(tag, "move_setting_detail", bundle);
					}
				});
			}
			// Reached only for indices that were not skipped, so id counts the rows added.
			id++;
		}

		//テーブルレイアウト配置座標設定
		FrameLayout.LayoutParams layoutPrm = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// マージン設定
		layoutPrm.topMargin = headerHeight;
		// Uses the same bottom margin and header-height offset as the FAQ table.
		layoutPrm.bottomMargin = (int) (150 * adjust);
		//フレームに追加設定
		table.setLayoutParams(layoutPrm);
		table.setBackgroundColor(Color.BLACK);
		base.addView(table);

	}

	@Override
	public void run() {
		// The try covers only creating the Handler and posting; exceptions thrown later inside the
		// posted Runnable are not caught here.
		try {
			// Views may be changed only on the main thread, so the building is handed to the main
			// looper instead of running on this worker thread.
			Handler frameHandler = new Handler(Looper.getMainLooper());
			frameHandler.post(new Runnable() {

				@Override
				public void run() {

					// ヘッダーイメージ追加
					addHeaderImage();

					// The header image runs first because both builders read headerHeight for the
					// table's top margin. The progress indicator shown in onCreate is turned off
					// only after the table is built.
					if (settingId == 0) {
						buildFaqContent();
					} else {
						buildHowtoContent();
					}

					// ローディングを解除
					rootActivity.showProgress(false);
				}
			});

		} catch (Exception e) {
		}
	}

	// テーブレイアウト セルクラス
	private class SettingTableCell extends FrameLayout {
		// ヘッダー矢印アイコン
		ImageView iconView;

		/**
		 * Holds an optional answer icon, a title label and an arrow icon. iconView is kept so
		 * updateIcon can swap the arrow later.
		 */
		public SettingTableCell(Context context) {
			super(context);
		}

		// 行データ構築 rowId: 行ID
		private FrameLayout buildRow(final int rowId, String title) {

			// Ｙ比への座標値調節用
			float adjust = rootActivity.getAccelY() * rootActivity.getAccelX();
			// FAQ回答へのアイコン表示
			if (settingId == 0) {
				// 項目が奇数の場合
				if (rowId % 2 != 0) {
					// アイコンへのパス生成
					String path = SessionPrefs
							.getInstance(rootActivity.getApplicationContext())
							.getUrlCommonCommon()
							+ "setting/setting_faq_icon_a.png";
					// Only FAQ answer rows (settingId 0 with an odd rowId) get this icon, scaled
					// by the same X factor as the other images.
					Bitmap bm = BitmapFactory
							.decodeFile(new File(path).getAbsolutePath());
					// 比率補正
					if (rootActivity.getAccelX() != 1.0f) {
						bm = CommonUtils.scaleBitmap(
								bm,
								bm.getWidth() * rootActivity.getAccelX(),
								bm.getHeight() * rootActivity.getAccelX());
					}

					// アイコン表示
					ImageView answerIcon = new ImageView(getActivity());
					// CENTER keeps the bitmap unscaled inside layout params sized exactly to the
					// bitmap; the margins are 20 * adjust from the top and 35 * adjust from the
					// left.
					answerIcon.setScaleType(ImageView.ScaleType.CENTER);
					// 画像設定
					answerIcon.setImageBitmap(bm);
					FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
							bm.getWidth(), bm.getHeight());
					layout.topMargin = (int) (20 * adjust);
					layout.leftMargin = (int) (35 * adjust);
					answerIcon.setLayoutParams(layout);
					addView(answerIcon);
				}
			}

			// タイトルラベル表示
			TextView titleLabel = new TextView(getActivity());
			// Every row label uses 14 times the X factor in scaled pixels, bold, with 1.2 extra
			// pixels of line spacing and a 1.2 spacing multiplier.
			titleLabel.setTextSize(14 * rootActivity.getAccelX());
			titleLabel.setTypeface(null, Typeface.BOLD);
			titleLabel.setLineSpacing(1.2f, 1.2f);
			titleLabel.setTextColor(Color.parseColor("#5b5b5a"));
			// 表示テキスト設定
			titleLabel.setText(title);
			FrameLayout.LayoutParams layoutPrm = null;
			// 回答
			if (settingId == 0 && rowId % 2 != 0) {
				// FAQ answers are 73% of getTouchX wide with a 90 * adjust left margin to clear
				// the answer icon. For example, 1080 gives (int) 788.4 = 788.
				double titleWidth = rootActivity.getTouchX();
				layoutPrm = new FrameLayout.LayoutParams(
						(int) (titleWidth * 0.73),
						FrameLayout.LayoutParams.WRAP_CONTENT);
				// x座標設定
				layoutPrm.leftMargin = (int) (90 * adjust);
			} else {
					if (settingId == 1 && rowId % 2 != 0) {
						double titleWidth = rootActivity.getTouchX();
						layoutPrm = new FrameLayout.LayoutParams(
								(int) (titleWidth * 0.73),
								FrameLayout.LayoutParams.WRAP_CONTENT);
						// How-to child and link rows both have odd rowIds (1 and 21) and land
						// here. The effective width is 85% of getTouchX with a 50 * adjust left
						// margin; for example, 1080 gives 918.
						layoutPrm = new FrameLayout.LayoutParams(
								(int) (rootActivity.getTouchX() * 0.85),
								FrameLayout.LayoutParams.WRAP_CONTENT);
						// x座標設定
						layoutPrm.leftMargin = (int) (50 * adjust);
					} else {
						// Parent rows on either page, and FAQ questions, are 83% of getTouchX wide
						// with a 30 * adjust left margin.
						double titleWidth = rootActivity.getTouchX();
						layoutPrm = new FrameLayout.LayoutParams(
								(int) (titleWidth * 0.83),
								FrameLayout.LayoutParams.WRAP_CONTENT);
						// x座標設定
						layoutPrm.leftMargin = (int) (30 * adjust);
					}
			}

			// y座標設定
			layoutPrm.topMargin = (int) (20 * adjust);
			// The 20 * adjust top and bottom margins give the row its height around the wrapped
			// text.
			layoutPrm.bottomMargin = (int) (20 * adjust);
			layoutPrm.gravity = Gravity.CENTER_VERTICAL;

			// タイトルラベル配置設定
			addView(titleLabel, layoutPrm);
			// ヘッダーアイコンパス生成
			String path = SessionPrefs
					.getInstance(rootActivity.getApplicationContext())
					.getUrlCommonCommon()
					+ "setting/setting_faq_icon_up.png";
			// パスをもとに画像作成

			Bitmap bm = BitmapFactory
					.decodeFile(new File(path).getAbsolutePath());

			// 比率補正
			if (rootActivity.getAccelX() != 1.0f) {
				// The arrow starts as the up icon, which updateIcon also uses for the closed
				// state.
				bm = CommonUtils.scaleBitmap(bm,
						bm.getWidth() * rootActivity.getAccelX(),
						bm.getHeight() * rootActivity.getAccelX());
			}
			// ヘッダー矢印アイコンの追加
			iconView = new ImageView(getActivity());
			iconView.setScaleType(ImageView.ScaleType.CENTER);
			// ヘッダ矢印アイコンの画像配置
			iconView.setImageBitmap(bm);
			// 行IDが21の場合、つまりリンク項目の場合
			if (rowId == 21) {
				// リンクセル用画像で上書き
				String file = SessionPrefs
						.getInstance(rootActivity.getApplicationContext())
						.getUrlCommonCommon()
						+ "setting/setting_table_history_cell.png";
				// Only link rows (rowId 21 from buildRowFor) reach this branch; they get the
				// link-cell background and the how-to arrow instead of the up arrow.
				Bitmap bm1 = BitmapFactory.decodeFile(new File(file)
						.getAbsolutePath());
				BitmapDrawable drawable = new BitmapDrawable(getResources(), bm1);
				setBackground(drawable);
				// ヘッダーアイコン更新
				path = SessionPrefs
						.getInstance(rootActivity.getApplicationContext())
						.getUrlCommonCommon()
						+ "setting/setting_howto_arrow.png";
				bm = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
				// 比率補正
				if (rootActivity.getAccelX() != 1.0f) {
					bm = CommonUtils.scaleBitmap(bm,
							bm.getWidth() * rootActivity.getAccelX(),
							bm.getHeight() * rootActivity.getAccelX());
				}
				// アイコン画像設定
				iconView.setImageBitmap(bm);
				layoutPrm = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			} else {
				// 奇数行の場合
				if (rowId % 2 != 0) {
					// 色のみ上書き
					setBackgroundColor(Color.WHITE);
					// Answer and child rows get a white background and a different text colour,
					// and return before iconView is added, so they show no arrow.
					titleLabel.setTextColor(Color.parseColor("#c86b67"));
					// Returns the cell itself, as every path through buildRow does.
					return this;
				} else {
					// テーブルセル画像で上書き
					String file = SessionPrefs
							.getInstance(rootActivity.getApplicationContext())
							.getUrlCommonCommon()
							+ "setting/setting_table_question_cell.png";
					Bitmap bm2 = BitmapFactory.decodeFile(new File(file)
							.getAbsolutePath());
					BitmapDrawable draw = new BitmapDrawable(getResources(), bm2);
					// Even rows, meaning FAQ questions and how-to parents, get the question-cell
					// image as background.
					setBackground(draw);
				}
				layoutPrm = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
			}
			// ヘッダ矢印アイコン配置設定
			layoutPrm.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

			// The arrow is right-aligned and vertically centred, 25 * adjust from the right edge.
			layoutPrm.rightMargin = (int) (25 * adjust);
			// Only even rows and link rows reach this point, so only they display an arrow.
			addView(iconView, layoutPrm);
			return this;
		}

		// 行データ構築
		// isChild ：セルが子供かどうか
		// title ：セルに表示するテキスト
		// isLink ：リンクを含むかどうか
		private FrameLayout buildRowFor(boolean isChild, String title,
										boolean isLink) {
			// Maps the flags to a rowId for buildRow: link gives 21 and child gives 1, both odd,
			// so they take buildRow's answer-style width; anything else gives 0, which selects the
			// parent style. The link flag is checked first.
			int id = 0;
			if (isLink) {

				id = 21;
				return buildRow(id, title);
			} else {
				if (isChild) {
					id = 1;
					return buildRow(id, title);

				} else {
					return buildRow(0, title);
				}
			}
		}

		// アイコン更新通知用
		private void updateIcon(boolean closed) {
			// Called only from parent-row click handlers, with closed true when the next row is
			// being hidden and false when it is being shown.
			String file = null;
			File iconFile = null;
			// テーブル開放状態による表示アイコン切り替え用
			if (closed) {
				// 閉じている状態
				file = SessionPrefs
						.getInstance(rootActivity.getApplicationContext())
						.getUrlCommonCommon()
						+ "setting/setting_faq_icon_up.png";
				iconFile = new File(file);

			} else {
				// オープン中
				file = SessionPrefs
						.getInstance(rootActivity.getApplicationContext())
						.getUrlCommonCommon()
						+ "setting/setting_faq_icon_down.png";
				iconFile = new File(file);

			}

			// The chosen file is decoded on every toggle and scaled by the same X factor as in
			// buildRow, so the arrow keeps the same size as its first drawing.
			Bitmap bm = BitmapFactory.decodeFile(iconFile.getAbsolutePath());

			// 比率補正
			if (rootActivity.getAccelX() != 1.0f) {
				bm = CommonUtils.scaleBitmap(bm,
						bm.getWidth() * rootActivity.getAccelX(),
						bm.getHeight() * rootActivity.getAccelX());
			}
			// アイコン設定
			iconView.setImageBitmap(bm);
			// 再描画させる
			iconView.invalidate();
		}
	}
}
