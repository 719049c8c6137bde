/*
 * Stand-in for the AR renderer's asset helper (part of a device library): the renderer reads
 * files from disk, so assets are copied out of the APK with the Android AssetManager. It keeps
 * the application context it is given and the paths of the assets it has copied out.
 */
package com.metaio.tools.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetsManager {
	private static Context sContext;
	private static final Map<String, String> sExtracted = new HashMap<String, String>();

	/**
	 * Remembers the context whose assets getAssetPath copies out.
	 */
	public static synchronized void initialize(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Path of a file holding the asset of this name (relative to the assets root), copied into
	 * the cache directory on first request in this process; null if there is no such asset or
	 * no context was given.
	 */
	public static synchronized String getAssetPath(String assetName) {
		if (sContext == null || assetName == null) {
			return null;
		}
		String path = sExtracted.get(assetName);
		if (path != null && new File(path).isFile()) {
			return path;
		}
		File target = new File(new File(sContext.getCacheDir(), "assets"), assetName);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = sContext.getAssets().open(assetName);
			target.getParentFile().mkdirs();
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			target.delete();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
		sExtracted.put(assetName, target.getAbsolutePath());
		return target.getAbsolutePath();
	}
}
