/*
 * Collects rank-up results from the element values the XmlResultParser base reports, matching on
 * element name whatever the enclosing tag is. reset restores the defaults before a new request.
 */
package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * ランクアップ情報取得コマンドの結果を保持するクラス。
 * コマンドの実行結果を解析して内容をプロパティに保持する
 *
 */
public class RankUpInfo extends XmlResultParser {

    private boolean rankUp;										// ランク更新 true:更新 false:非更新
    private String dataName = "RankUpData"; 					// データ名
    private String stampRank;									// スタンプランク
    private String rankUpCount;									// ランクアップ回数
    private String stampLabel; 									// スタンプラベル

    /**
     * ランクアップ情報のリセット
     */
    public void reset() {
        rankUp = false;
        stampRank = "";
        rankUpCount = "0";
        stampLabel = "";
    }

    @Override
    protected void onOpenTag(String tag) {
    }

    @Override
    protected void onValue(String tag, String name, String value) {
        if (name.equals("rankup")) {
            // Only the exact string "1" counts as a rank-up; any other value, including "true",
            // gives false.
            rankUp = ((value.equals("1")) ? true : false);
        }
        else if (name.equals("stamp_rank")) {
            // A null or empty stamp_rank falls back to "regular", so once this element has been
            // seen, getStampRank returns a non-empty value.
            if(value != null && value.length() != 0) {
                stampRank = value;
            }else{
                stampRank = "regular";
            }
        }
        else if (name.equals("stamp_label")) {
            stampLabel = value;
        }
        else if (name.equals("rankup_count")) {
            rankUpCount = value;
        }
    }

    public boolean isRankUp() {
        return rankUp;
    }

    public String getStampRank(){
        return stampRank;
    }

    public String getStampLabel(){
        return stampLabel;
    }
}
