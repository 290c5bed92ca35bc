package com.ralrenex;

import java.io.IOException;

public class FileUtils {
	/**
	 * Resolves the file obtained from loader.getCachedFile into canonical form, with "." and ".." segments
	 * removed; I/O failures propagate to the caller.
	 */
	public static String canonicalPath(com.androidquery.AQuery loader, String path) throws IOException {
		return loader.getCachedFile(path).getCanonicalPath();
	}
}
