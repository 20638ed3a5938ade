/*
 * Collects the result and quantity values found directly under root elements while XmlResultParser
 * walks a response; both stay empty strings until such a value arrives.
 */
package jp.gartador.bacchus.model;

import jp.gartador.bacchus.loader.XmlResultParser;

public class ResultData extends XmlResultParser {
	public String result = "";
	public String quantity= "";

	

	public ResultData() {
		super();
		
	}

	@Override
	protected void onValue(String currentTagName, String name, String value) {
		try{
		
			if(currentTagName.equals("root")){
				
				if(name.equals("result")){
					
					this.result = value;
				
				}
				if(name.equals("quantity")){
					
					this.quantity=value;
				}
				
			}
		
		}catch(Exception e){}
		
	}
	
	
	public String getQuantity(){
		return quantity;
	}

}
