/*
 * Keeps the result code and the OTT from root-level XML elements passed to onValue by the
 * XmlResultParser base. Elements under other tags are ignored, and a non-numeric result_code
 * throws NumberFormatException.
 */
package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * OTT取得コマンドの結果を保持するクラス。
 * XMLを解析して内容をプロパティに保持する
 * 
 *
 */
public class OttResult extends XmlResultParser {
	
	private int resultCode = 0;
	private String ott = "";
	
	/**
	 * (@link XmlResultParser)オーバーライド関数
	 * 親クラス(XmlResultParser)で要素を読み込むたびにこの関数が呼ばれる。
	 * OTT取得の結果を解析してプロパティに保持する
	 */
	@Override
	protected void onValue(String tag, String name, String value)
	{
		if(tag.equals("root")){
			if(name.equals("result_code")){
				resultCode = Integer.parseInt(value);
			}else if(name.equals("ott")){
				this.ott = value;
			}
		}
	}
	
	/**
	 * OTT取得の結果からOTTを取得する
	 * @return OTT文字列
	 */
	public String getOtt(){
		return this.ott;
	}
}
