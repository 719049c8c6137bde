package net.rendavia.orpheodroid.utils.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static String getNodeValue(Element e)
	{
		NodeList children = e.getChildNodes();
		if(children.getLength() > 1)
		{
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < children.getLength(); i++)
			{
				Node n = children.item(i);
				builder.append(n.getNodeValue());
			}
			return builder.toString();
		}
		// An element without children, such as an empty tag, has the empty string as its value.
		if (e.getFirstChild() == null)
			return "";
		return e.getFirstChild().getNodeValue() ;
	}

	public static String getFilename(String relativePath, String filename)
	{
		// relativePath is prepended as is, so it must end with its own separator: "maps/" +
		// "a.png".
		if (relativePath != null)
			return relativePath+filename;
		return filename;
	}
}
