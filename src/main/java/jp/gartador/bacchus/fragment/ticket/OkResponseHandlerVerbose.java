/*
 * Parses an XML response and records whether the root element's result attribute equals "ok" in
 * any letter case, such as "OK" or "Ok". getResult is false until then, and exceptions during the
 * check are printed rather than rethrown.
 */
package jp.gartador.bacchus.fragment.ticket;

import jp.gartador.bacchus.loader.XmlResultParser;

//結果がOKのみ
public class OkResponseHandlerVerbose extends XmlResultParser{
	//結果
	private boolean result;
	//コンストラクタ
	public OkResponseHandlerVerbose() {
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
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean getResult(){
		return result;
	}

	@Override
	protected void onCloseTag(String localName) {
        super.onCloseTag(localName);
	}

}
