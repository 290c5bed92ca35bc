package com.ralrenex;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	/**
	 * Resolves the file obtained from loader.getCachedFile into canonical form, with "." and ".." segments
	 * removed; I/O failures propagate to the caller.
	 */
	public static String canonicalPath(com.androidquery.AQuery loader, String path) throws IOException {
		File file = loader.getCachedFile(path);
		return file.getCanonicalPath();
	}
}
