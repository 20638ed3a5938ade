/*
 * Collects theme and button entries from an XML result. Each opening "themes" or "buttons" tag
 * appends an empty item, and following values under that same name fill the id and name of the
 * most recently added item. getThemeName and getButtonName then look up a name by numeric id.
 * clearLists swaps in fresh empty lists, while clearAll leaves both lists null, so clearLists must
 * run before any further parsing or lookup.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

import jp.gartador.bacchus.loader.XmlResultParser;

public class ThemeData extends XmlResultParser {

	private ArrayList<ThemeItem> themes;
	private ArrayList<ButtonItem> buttons;
	public String dataName = "BaseData";

	public ThemeData() {
		themes = new ArrayList<ThemeItem>();
		buttons = new ArrayList<ButtonItem>();
	}

	public void clearLists() {

		if (themes != null) {
			themes.clear();
			themes = null;
		}
		themes = new ArrayList<ThemeItem>();

		if (buttons != null) {
			buttons.clear();
			buttons = null;
		}
		buttons = new ArrayList<ButtonItem>();

	}

	@Override
	protected void onOpenTag(String name) {

		if (name.equals("themes")) {
			themes.add(new ThemeItem());
		} else if (name.equals("buttons")) {
			buttons.add(new ButtonItem());
		}
	}

	@Override
	protected void onValue(String name, String key, String value) {

		try {
			if (name.equals("themes")) {
				// Values arriving before any opening tag have no item to fill and are ignored.
				if (themes.size() <= 0) {
					return;
				}
				ThemeItem item = themes.get(themes.size() - 1);
				if (key.equals("id")) {
					// A non-numeric id throws, the exception is swallowed, and the item keeps id
					// 0.
					item.setId(Integer.valueOf(value).intValue());

				} else if (key.equals("name")) {
					item.setName(value);

				}
			}  else if (name.equals("buttons")) {
				if (buttons.size() <= 0) {
					return;
				}
				ButtonItem item = buttons.get(buttons.size() - 1);
				if (key.equals("id")) {
					item.setId(Integer.valueOf(value).intValue());

				} else if (key.equals("name")) {
					item.setName(value);
				}
			}

		} catch (Exception err) {

		}

	}
	



	public void clearAll() {


		if (themes != null) {
			themes.clear();
			themes = null;
		}
	

		if (buttons != null) {
			buttons.clear();
			buttons = null;
		}
	}




	public String getThemeName(String themeId){


		String themeName = "";
		if(themeId==null||themeId.equals(""))
			return themeName;
		else{
			// A non-numeric themeId throws NumberFormatException to the caller; with no matching
			// item the result stays empty, and with several matches the last one wins.
			int compId = Integer.valueOf(themeId);
		for(ThemeItem item: themes){
			if(item.getId()==compId){
				themeName=item.name;
			}
		}
		}
		return themeName;
		
	}
	
public String getButtonName(String id){
		
		String buttonName = "";
		// Unlike getThemeName, a null or empty id is not screened and reaches Integer.valueOf,
		// which throws.
		int compId = Integer.valueOf(id);
		for(ButtonItem item: buttons){
			if(item.id==compId){
				buttonName=item.name;
			}
		}
		return buttonName;
		
	}

	private  class ThemeItem {
		private int id;
		private String name;

		public int getId() {
			return id;
		}

		private void setId(int value) {
			this.id = value;
		}

		private void setName(String value) {
			this.name = value;
		}

	}

	private class ButtonItem {
		private int id;
		private String name;

		private void setId(int value) {
			this.id = value;
		}

		private void setName(String value) {
			this.name = value;
		}
	}
}
