package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Thumbnails live in the app's cache, one folder per site.
 */
public class ThumbnailFileManager {

    /**
     * The file for the thumbnail at url: its last path segment in cache/thumbnail/siteID, or the
     * url's hash when it has none. The folder is made; the file is not.
     */
    public static File createThumbnailFile(Context context, String siteID, String url) {
        File dir = new File(new File(context.getCacheDir(), "thumbnail"), String.valueOf(siteID));
        dir.mkdirs();
        String name = Uri.parse(url).getLastPathSegment();
        if (StringUtil.isBlank(name) || name.contains("..") || name.contains("/")) {
            name = Integer.toHexString(url.hashCode());
        }
        return new File(dir, name);
    }

    public static boolean deleteThumbnailFile(File file) {
        return file != null && file.delete();
    }
}
