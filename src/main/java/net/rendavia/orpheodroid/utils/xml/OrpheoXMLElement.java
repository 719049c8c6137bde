/*
 * Holds public static final string constants for a second format: element and type names,
 * attribute names, a major version and four numbered sub-item names. Several values, including
 * Map, Image, Route, Label, Name, X, Y, Relative, Version and Enabled, match those in
 * MapsXMLElement, yet each class keeps its own copy.
 */
package net.rendavia.orpheodroid.utils.xml;

public class OrpheoXMLElement {
	// Elementy
	public static final String POI = "POI";
	public static final String Item = "Item";
	public static final String Title = "Title";
	public static final String CoverflowImage = "CoverflowImage";
	public static final String ThumbnailListImage = "ThumbnailListImage";
	public static final String Text = "Text";
	public static final String Image = "Image";
	public static final String Audio = "Audio";
	public static final String Video = "Video";
	public static final String AR = "AR";
	public static final String HTML = "HTML";
	public static final String Messages = "Messages";
	public static final String Map = "Map";
	public static final String List = "List";
	public static final String Marker = "Marker";
	public static final String Game = "Game";
	
	public static final String Label = "Label";
	public static final String Code = "Code";
	public static final String Type = "Type";
	public static final String Route = "Route";
	public static final String Index = "Index";

	public static final String HiddenFromUser = "HiddenFromUser";

	public static final String Model = "Model";
	public static final String Scale = "Scale";
	public static final String Translation = "Translation";
	public static final String Rotation = "Rotation";
	public static final String ManualChaining = "ManualChaining";
	/**
	 * The field is named ChainingCode but holds ChainingPOICode, so code that matches by value
	 * must use the longer text.
	 */
	public static final String ChainingCode = "ChainingPOICode";
	public static final String MatrixID = "MatrixID";
	
	public static final String Enabled = "Enabled";
	public static final String Disabled = "Disabled";
	
	/**
	 * Here too the Version field holds VER. This format's major version is the string 4 rather
	 * than a number, and it is set apart from the map format's 1.
	 */
	public static final String Version = "VER";
	public static final String Name = "Name";
	public static final String X = "X";
	public static final String Y = "Y";
	public static final String Z = "Z";
	public static final String Relative = "Relative";

	// Verze
	public static final String CURRENT_VERSION_MAJOR = "4";

	// Sous items
	public static final String InfoPOI_0 = "InfoPOI_0";
	/**
	 * The four sub-item names differ only in their trailing digit, which runs from 0 to 3.
	 */
	public static final String InfoPOI_1 = "InfoPOI_1";
	public static final String InfoPOI_2 = "InfoPOI_2";
	public static final String InfoPOI_3 = "InfoPOI_3";
}
