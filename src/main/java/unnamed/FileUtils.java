package unnamed;

import java.io.File;

public class FileUtils {

	/** Deletes the file at path; true when it was there and is gone. */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
