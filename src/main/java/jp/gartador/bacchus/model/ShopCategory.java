/*
 * Builds a flat list of shop categories from parsed XML. Each opening 'shop_categories' tag
 * appends an empty ShopCategory child. Each value reported under that base tag fills the id or
 * name of the most recently appended child, so a value always belongs to the entry opened last.
 */
package jp.gartador.bacchus.model;

import java.util.ArrayList;

import jp.gartador.bacchus.loader.XmlResultParser;

public class ShopCategory extends XmlResultParser {
	private String dataTag = "ShopCategoryData";
	private boolean flagged = false;

	private int id = 0;
	private String name = "";
	private ArrayList<ShopCategory> children = new ArrayList<ShopCategory>();

	public ArrayList<ShopCategory> getChildren() {
		return this.children;
	}

	public String getName() {
		return this.name;
	}
	public int getId() {
		return this.id;
	}

	/**
	 * After release the list is null, so clearChildren must run before the next parse, or
	 * onOpenTag fails with a NullPointerException.
	 */
	public void release() {
		if(this.children != null) {
			this.children.clear();
			this.children = null;
		}
	}
	public void clearChildren() {
		if(children != null && children.size() != 0) {
			children.clear();
		}
		children = new ArrayList<>();
	}

	// XML解析用処理
	@Override
	protected void onOpenTag(String arg) {
		if( arg.equals("shop_categories") ) {
			ShopCategory category = new ShopCategory();
			children.add(category);
		}
	}
	@Override
	protected void onValue(String baseTag, String tag, String val) {
		if( baseTag.equals("shop_categories") ) {
			// A value that arrives before any 'shop_categories' opening tag has no entry to fill
			// and is dropped.
			if(children.size() <= 0) { return; }
			ShopCategory category = children.get(children.size() - 1);

			if( tag.equals("id") ) {
				// Integer.valueOf throws NumberFormatException for non-numeric text, and nothing
				// here catches it.
				category.id = Integer.valueOf(val);
			}
			else if( tag.equals("name") ) {
				category.name = val;
			}
		}
	}
	@Override
	protected void onCloseTag(String arg) {
	}
}
