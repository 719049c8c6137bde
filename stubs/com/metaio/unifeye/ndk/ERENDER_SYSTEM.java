/*
 * Stand-in for the AR renderer's rendering back-end names (part of a device library): the one
 * back-end the app asks for; IUnifeyeMobileAndroid keeps it.
 */
package com.metaio.unifeye.ndk;

public enum ERENDER_SYSTEM {
	ERENDER_SYSTEM_OPENGL_ES_2_0
}
