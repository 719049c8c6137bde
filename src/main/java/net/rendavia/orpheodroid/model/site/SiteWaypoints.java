/*
 * Reads POI positions from the site's camino XML: load finds every Waypoint element, reads its
 * Code, Latitude and Longitude through childValue, and stores a Waypoint pairing the code with a
 * GPSPosition. Parse errors and malformed numbers propagate out of load. invalidate empties the
 * list until load runs again.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.Waypoint;
import net.rendavia.orpheodroid.model.map.GPSPosition;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The POIs' places on the ground, read from the site's camino file; a site without one has no
 * waypoints.
 */
public class SiteWaypoints extends Model {
	private SiteConf mConf;
	/**
	 * Replaced by each load; the file's order is kept.
	 */
	private List<Waypoint> mWaypoints = new ArrayList<Waypoint>();

	public SiteWaypoints(SiteConf conf, Context context) {
		mConf = conf;
	}

	@Override
	public void load() throws Exception {
		setLoading(true);
		mWaypoints = new ArrayList<Waypoint>();
		// A null stream means no camino file and gives an empty list that is still marked loaded.
		InputStream input = mConf.resourceInputStream(mConf.getCaminoFilename(), "./");
		if (input != null) {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
			input.close();
			// Matched anywhere in the document; names are case-sensitive.
			NodeList waypoints = dom.getElementsByTagName("Waypoint");
			for (int i = 0; i < waypoints.getLength(); i++) {
				Element waypoint = (Element) waypoints.item(i);
				// Integer.decode also takes 0x hex and leading-zero octal, so "010" becomes 8, not
				// 10.
				int code = Integer.decode(childValue(waypoint, "Code"));
				double latitude = Double.parseDouble(childValue(waypoint, "Latitude"));
				double longitude = Double.parseDouble(childValue(waypoint, "Longitude"));
				mWaypoints.add(new Waypoint(code, new GPSPosition(latitude, longitude)));
			}
		}
		setLoading(false);
		setLoaded(true);
	}

	private static String childValue(Element parent, String name) {
		// Takes the first descendant of that name, not only a direct child, and trims its text so
		// surrounding whitespace does not break number parsing.
		return XMLUtils.getNodeValue((Element) parent.getElementsByTagName(name).item(0)).trim();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Clears in place, emptying the list already handed out by getListWaypoints.
		mWaypoints.clear();
		setLoaded(false);
	}

	public List<Waypoint> getListWaypoints() {
		return mWaypoints;
	}
}
