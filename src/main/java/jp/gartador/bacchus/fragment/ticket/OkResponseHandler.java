/*
 * Parses an XML response and records whether the result attribute on the root element equals "ok"
 * in any letter case. getResult stays false until such a value is seen, and any exception raised
 * while checking is silently swallowed.
 */
package jp.gartador.bacchus.fragment.ticket;

import jp.gartador.bacchus.loader.XmlResultParser;

//結果が「OK」かどうかを判定するレスポンスハンドラー
public class OkResponseHandler extends XmlResultParser{
	//結果
	private boolean result;
	//コンストラクタ
	public OkResponseHandler() {
		super();
		result = false;

	}

	@Override
	protected void onOpenTag(String localName) {
		super.onOpenTag(localName);
	}

	@Override
	protected void onValue(String tagName, String attributeName,String value) {
		try{
			if(tagName.equals("root") && attributeName.equals("result")){
				result = value.toLowerCase().equals("ok");
			}
		}catch (Exception e){}
	}

	public boolean getResult(){
		return result;
	}

	@Override
	protected void onCloseTag(String localName) {
        super.onCloseTag(localName);
	}

}
