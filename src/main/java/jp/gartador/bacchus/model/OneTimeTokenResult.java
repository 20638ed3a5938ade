package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

/**
 * Collects the result code and the one-time token from root-level XML elements as the
 * XmlResultParser base reports them; a non-numeric result value throws NumberFormatException out
 * of onValue.
 */
public class OneTimeTokenResult extends XmlResultParser {
	
	private int result = 0;
	private String oneTimeToken = "";
	
	@Override
	protected void onValue(String tag,String name,String value){
		if(tag.equals("root")){
			if(name.equals("result")){
				this.result = Integer.parseInt(value);
			}else if(name.equals("onetimetoken")){
				this.oneTimeToken = value;
			}
		}
	}
	
	/**
	 * 一時認証用のトークンを返却する
	 * @return トークン文字列
	 */
	public String getOneTimeToken(){
		return this.oneTimeToken;
	}
}
