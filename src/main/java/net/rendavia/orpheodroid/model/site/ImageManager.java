/*
 * Declares an empty public class with no fields or methods.
 */
package net.rendavia.orpheodroid.model.site;

public class ImageManager {
	
}
