/*
 * Builds the list of Map objects from the site's maps XML: load finds every Route element, keeps
 * those whose Label equals the configured language or the default label, and turns each direct Map
 * child into a Map through readMap, which reads tags with readTag and corners with readGPS. The
 * helpers child, children and text walk only direct children and turn missing elements into null,
 * so optional parts yield null rather than exceptions, while missing numbers still make parsing
 * throw out of load. invalidate empties the list until the next load.
 */
package net.rendavia.orpheodroid.model.site;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.rendavia.orpheodroid.model.Model;
import net.rendavia.orpheodroid.model.map.GPSPosition;
import net.rendavia.orpheodroid.model.map.Map;
import net.rendavia.orpheodroid.model.map.MapLink;
import net.rendavia.orpheodroid.model.map.PoiLink;
import net.rendavia.orpheodroid.model.map.Tag;
import net.rendavia.orpheodroid.model.map.TagLink;
import net.rendavia.orpheodroid.model.map.TagPosition;
import net.rendavia.orpheodroid.utils.xml.MapsXMLElement;
import net.rendavia.orpheodroid.utils.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The site's maps, read from the maps file: those of the chosen language's route and of the
 * '[Default]' route, in file order.
 */
public class SiteMaps extends Model {
	private SiteConf mConf;
	/**
	 * Rebuilt by each load, in route order and then map order within a route.
	 */
	private List<Map> mMaps = new ArrayList<Map>();

	public SiteMaps(SiteConf conf, Context context) {
		mConf = conf;
	}

	@Override
	public void load() throws Exception {
		setLoading(true);
		mMaps = new ArrayList<Map>();
		// A null stream means the site has no maps file; load then ends with an empty list but
		// still marks itself loaded.
		InputStream input = mConf.resourceInputStream(mConf.getMapsFilename(), "./");
		if (input != null) {
			Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
			// parse has already built the whole DOM, so the stream can be closed before it is
			// walked.
			input.close();
			// getElementsByTagName searches the whole document, so Route elements are found at any
			// depth.
			NodeList routes = dom.getElementsByTagName(MapsXMLElement.Route);
			for (int i = 0; i < routes.getLength(); i++) {
				Element route = (Element) routes.item(i);
				// Every Route needs a Label: a missing one gives null here and the equals call
				// below throws.
				String label = text(child(route, MapsXMLElement.Label));
				// Both the language's route and the default route contribute, and their maps are
				// appended in the order the routes appear in the file.
				if (label.equals(mConf.getLanguage()) || label.equals(MapsXMLElement.DefaultRouteLabel)) {
					for (Element map : children(route, MapsXMLElement.Map)) {
						mMaps.add(readMap(map));
					}
				}
			}
		}
		setLoading(false);
		setLoaded(true);
	}

	private Map readMap(Element map) {
		// Image may be absent; child then returns null and the text calls below yield null name
		// and path.
		Element image = child(map, MapsXMLElement.Image);
		List<Tag> tags = new ArrayList<Tag>();
		Element tagsElement = child(map, MapsXMLElement.Tags);
		// A map without a Tags element simply has no tags.
		if (tagsElement != null) {
			for (Element tag : children(tagsElement, MapsXMLElement.Tag)) {
				tags.add(readTag(tag));
			}
		}
		// ShowUser counts as on only when its text equals the Enabled constant, so a missing
		// element gives false; missing corners are passed as null positions.
		return new Map(text(child(map, MapsXMLElement.title)), text(child(image, MapsXMLElement.Name)), text(child(image, MapsXMLElement.Relative)), tags,
				MapsXMLElement.Enabled.equals(text(child(map, MapsXMLElement.ShowUser))),
				readGPS(child(map, MapsXMLElement.BottomLeft)), readGPS(child(map, MapsXMLElement.BottomRight)), readGPS(child(map, MapsXMLElement.TopLeft)));
	}

	private Tag readTag(Element tag) {
		Element image = child(tag, MapsXMLElement.Image);
		Element touchDownImage = child(tag, MapsXMLElement.TouchDownImage);
		// child accepts a null parent, so a missing Position collapses to a null coord instead of
		// a NullPointerException here; X and Y then read as null and Float.parseFloat throws.
		Element coord = child(child(tag, MapsXMLElement.Position), MapsXMLElement.NormalizedCoord);
		TagPosition position = new TagPosition(Float.parseFloat(text(child(coord, MapsXMLElement.X))), Float.parseFloat(text(child(coord, MapsXMLElement.Y))));
		TagLink link = null;
		// A Poi_link wins when a tag has both links; with neither, the link stays null.
		Element poiLink = child(tag, MapsXMLElement.Poi_link);
		Element mapLink = child(tag, MapsXMLElement.Map_link);
		if (poiLink != null) {
			// Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so "12", "0x0C"
			// and "014" all give 12.
			link = new PoiLink(Integer.decode(text(poiLink)));
		} else if (mapLink != null) {
			link = new MapLink(Integer.decode(text(mapLink)));
		}
		// Touch-down image parts may be absent and then come through as null.
		return new Tag(text(child(image, MapsXMLElement.Name)), text(child(image, MapsXMLElement.Relative)),
				text(child(touchDownImage, MapsXMLElement.Name)), text(child(touchDownImage, MapsXMLElement.Relative)), link, position);
	}

	/**
	 * Returns null for an absent corner; a present corner must hold both Latitude and Longitude or
	 * Double.parseDouble throws.
	 */
	private GPSPosition readGPS(Element corner) {
		if (corner == null) {
			return null;
		}
		return new GPSPosition(Double.parseDouble(text(child(corner, MapsXMLElement.Latitude))), Double.parseDouble(text(child(corner, MapsXMLElement.Longitude))));
	}

	/**
	 * Matches only direct children, in document order, by exact node name; text and comment nodes
	 * are skipped.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> res = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				res.add((Element) n);
			}
		}
		return res;
	}

	/**
	 * First direct child with that name, or null; also null for a null parent, which lets child
	 * calls be chained over optional elements.
	 */
	private static Element child(Element parent, String name) {
		List<Element> res = parent == null ? new ArrayList<Element>() : children(parent, name);
		return res.isEmpty() ? null : res.get(0);
	}

	/**
	 * Text of an element, trimmed; null for a missing or empty element.
	 */
	private static String text(Element e) {
		return (e == null || e.getFirstChild() == null) ? null : XMLUtils.getNodeValue(e).trim();
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Clears in place, so the list returned earlier by getAllMaps is emptied too.
		mMaps.clear();
		setLoaded(false);
	}

	public List<Map> getAllMaps() {
		return mMaps;
	}
}
