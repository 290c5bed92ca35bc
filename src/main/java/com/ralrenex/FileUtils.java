package com.ralrenex;

import java.io.File;
import java.io.IOException;

public class FileUtils {
	/**
	 * Resolves the file obtained from loader.b into canonical form, with "." and ".." segments
	 * removed; I/O failures propagate to the caller.
	 */
	public static String canonicalPath(com.a.a_2 loader, String path) throws IOException {
		File file = loader.b(path);
		return file.getCanonicalPath();
	}
}
