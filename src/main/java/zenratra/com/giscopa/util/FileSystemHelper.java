package zenratra.com.giscopa.util;

import java.io.File;

public class FileSystemHelper {

	/**
	 * The path ending in one separator.
	 */
	public static String addDirSep(String path) {
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
