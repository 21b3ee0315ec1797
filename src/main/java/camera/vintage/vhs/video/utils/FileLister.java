/*
 * Builds sorted lists of full paths for the video or image files in one directory, matched by file
 * extension after lowercasing the name. Each method returns null when the directory does not exist
 * or cannot be listed. It returns an empty list when the directory exists but holds no match, so
 * callers must handle both. Each path joins the directory name, a slash and the file name.
 */
package camera.vintage.vhs.video.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileLister {
    public static List<String> listVideos(String directoryName) {
        List<String> filePaths = new ArrayList<>();
        File directory = new File(directoryName);

        if (directory.exists()) {
            // get all the files from a directory
            String[] fList = directory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    name = name.toLowerCase();
                    return (name.endsWith(".mp4") || name.endsWith(".MP4"));
                }

            });
            // File.list returns null when the path is not a directory or an I/O error occurs,
            // which the exists() check alone does not rule out.
            if (fList == null)
                return null;
            // The names carry their time stamp, so sorted they run oldest first.
            Arrays.sort(fList);

            for (String file : fList) {
                // Example: directory /x with files b.mp4 and a.mp4 gives /x/a.mp4 then /x/b.mp4,
                // because the sort uses plain string order.
                filePaths.add(directoryName + "/" + file);
            }
            return filePaths;
        } else {
            return null;
        }
    }

    public static List<String> listImages(String directoryName) {
        List<String> filePaths = new ArrayList<>();
        File directory = new File(directoryName);

        if (directory.exists()) {
            // get all the files from a directory
            String[] fList = directory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    name = name.toLowerCase();
                    return (name.endsWith(".jpg") || name.endsWith(".JPG") || name.endsWith("jpeg")
                            || name.endsWith(".JPEG") || name.endsWith(".png") || name.endsWith(".PNG"));
                }

            });
            if (fList == null)
                return null;
            // Names sort by their character codes, so an uppercase name comes before a lowercase
            // one with the same prefix.
            Arrays.sort(fList);
            for (String file : fList) {
                filePaths.add(directoryName + "/" + file);
            }
            return filePaths;
        } else {
            return null;
        }
    }
}
