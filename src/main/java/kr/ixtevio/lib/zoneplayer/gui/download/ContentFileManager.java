package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

/**
 * Where downloaded lectures live: contents/site/user/course under the storage in use, which is
 * the app's internal storage or, when chosen and present, its folder on a removable SD card.
 * A lecture file is named lectureID_quality_name; a wbi item lectureID_itemID.
 */
public class ContentFileManager {

    private static ContentFileManager sInstance;

    private final Context mContext;
    private boolean mUseExtSDCard;
    private File mRootDir;

    public static synchronized ContentFileManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ContentFileManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private ContentFileManager(Context context) {
        mContext = context;
        mUseExtSDCard = ConfigurationManager.getUseExtSDCard(context) && getExtSDCardDir() != null;
        initialize();
    }

    /**
     * The app's folder on a removable card, or null when no card is mounted.
     */
    private File getExtSDCardDir() {
        File[] dirs = ContextCompat.getExternalFilesDirs(mContext, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
                return dirs[i];
            }
        }
        return null;
    }

    /**
     * Chooses the storage for the next initialize().
     *
     * @return whether that storage can be used: internal always, external only with a card
     */
    public synchronized boolean setUseExtSDCard(boolean useExtSDCard) {
        if (useExtSDCard && getExtSDCardDir() == null) {
            return false;
        }
        mUseExtSDCard = useExtSDCard;
        return true;
    }

    /**
     * Points the manager at the chosen storage and makes its contents folder.
     */
    public synchronized void initialize() {
        File base = mUseExtSDCard ? getExtSDCardDir() : null;
        if (base == null) {
            base = mContext.getFilesDir();
        }
        mRootDir = new File(base, "contents");
        mRootDir.mkdirs();
    }

    public long getCurrentUsableSpace() {
        return mRootDir.getUsableSpace();
    }

    public long getCurrentTotalSpace() {
        return mRootDir.getTotalSpace();
    }

    public String getFullDirString(String siteID, String userID, String courseID) {
        return mRootDir.getPath() + "/" + siteID + "/" + userID + "/" + courseID;
    }

    public File makeDirs(String path) {
        File dir = new File(path);
        dir.mkdirs();
        return dir;
    }

    public File makeSubDirectory(String siteID, String userID, String courseID) {
        return makeDirs(getFullDirString(siteID, userID, courseID));
    }

    /**
     * The last path segment of a content URL or path, without its query; for certificate content,
     * which is saved without an extension, also without the extension.
     */
    public String parseFileName(String fileName, boolean isCert) {
        String name = Uri.parse(fileName).getLastPathSegment();
        if (name == null) {
            name = fileName;
        }
        int dot = name.lastIndexOf('.');
        if (isCert && dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }

    /**
     * The base name (no extension) shared by a lecture's .tmp and .mp4 files.
     */
    public String getFileNameString(String lectureID, String fileName, String videoQuality, boolean isWbi) {
        if (isWbi) {
            return lectureID + "_" + fileName;
        }
        return lectureID + "_" + videoQuality + "_" + parseFileName(fileName, true);
    }

    /**
     * The full path of a certificate lecture file; parseFileName(fileName, isCert) gives its name.
     */
    public String parseCertificateFileName(String siteID, String userID, String courseID, String lectureID,
                                           String fileName, String videoQuality, boolean isCert) {
        return getFullDirString(siteID, userID, courseID) + "/" + lectureID + "_" + videoQuality + "_"
                + parseFileName(fileName, isCert);
    }

    /**
     * dir/fileName, made empty when create is set and it does not exist yet; an existing file
     * keeps its bytes, so a download can resume from its length.
     *
     * @return the file, or null when it could not be made
     */
    public File makeFile(File dir, String fileName, boolean create) {
        File file = new File(dir, fileName);
        try {
            if (create && !file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    public File makeFile(File dir, String lectureID, String fileName, String videoQuality, boolean create) {
        return makeFile(dir, lectureID + "_" + videoQuality + "_" + fileName, create);
    }

    /**
     * The file of one wbi item: lectureID_itemID, with ".mp4" unless it is certificate content.
     */
    public File makeFileFullPath(File dir, String lectureID, String itemID, boolean isCert, boolean create) throws IOException {
        File file = makeFile(dir, lectureID + "_" + itemID + (isCert ? "" : ".mp4"), create);
        if (file == null) {
            throw new IOException("cannot create " + lectureID + "_" + itemID + " in " + dir);
        }
        return file;
    }

    public boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
