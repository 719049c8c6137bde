/*
 * Stand-in for the AR renderer's event receiver (part of a device library): IUnifeyeMobileAndroid
 * keeps the one registered; the stand-in has no camera or tracking events, so it calls nothing
 * on it. It keeps nothing itself.
 */
package com.metaio.unifeye.ndk;

public class IUnifeyeMobileCallback {
}
