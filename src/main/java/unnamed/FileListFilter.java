package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The image files a satellite image or weather chart may be downloaded as (GIF, TIFF, PNG, JPEG).
 */
public class FileListFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".gif") || lower.endsWith(".tif") || lower.endsWith(".tiff") || lower.endsWith(".png")
				|| lower.endsWith(".jpg") || lower.endsWith(".jpeg");
	}
}
