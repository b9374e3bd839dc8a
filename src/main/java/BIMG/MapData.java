/*
 * Plain holder the PI client fills: the URL and the root element record where the WebIDs in
 * MapWebIDs were looked up.
 */
package BIMG;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag map of one kind of data: the PI Web API server and root element it was read from, and
 * the WebID of each tag. Saved to and read from the MapTagPiSfor*.xml files.
 */
public class MapData {
	String PiSystemURL;
	String RootElementWebID;
	List<MapWebID> MapWebIDs = new ArrayList<MapWebID>();

	public MapData(String rootElementWebID) {
		RootElementWebID = rootElementWebID;
	}
}
