/*
 * Fields are package-visible and set in place, as the tests do with WebID.
 */
package BIMG;

/**
 * One tag of a MapData: its attribute name on the PI element and its WebID, null until found.
 */
public class MapWebID {
	String TagName;
	String WebID;

	public MapWebID(String tagName) {
		TagName = tagName;
	}
}
