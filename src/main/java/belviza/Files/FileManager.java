package belviza.Files;

import java.io.File;

public class FileManager {

	/**
	 * Creates the folder and its missing parents; an existing folder is left as it is.
	 */
	public static void checkOrCreateDirs(String path) {
		new File(path).mkdirs();
	}
}
