package app.crawler;

/** Extracts values from a page by CSS selectors (HtmlExtractor). */
public interface HtmlParser {
	/**
	 * selectedIndex picks an item of the last select when insideSelected is true.
	 */
	String extract(String selector, String dataFormat, String attr, boolean insideSelected, int selectedIndex);

	void select(String selector);

	int size();

	boolean isSelected();
}
