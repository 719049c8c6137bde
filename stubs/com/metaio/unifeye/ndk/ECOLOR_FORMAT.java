/*
 * Stand-in for the AR renderer's pixel format names (part of a device library): the one format
 * the app hands to ImageStruct.
 */
package com.metaio.unifeye.ndk;

public enum ECOLOR_FORMAT {
	ECF_A8R8G8B8
}
