/*
 * Stand-in for the AR renderer's audio output (part of a device library): the surface view
 * hands it to the SDK, which keeps it; it plays nothing and keeps nothing itself.
 */
package com.metaio.unifeye;

public class UnifeyeAudioRenderer {
}
