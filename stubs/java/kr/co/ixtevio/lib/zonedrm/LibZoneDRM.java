/*
 * Stand-in for the DRM library and its licence server, which cannot be had here.
 * - saveCertificate asks the licence server for a certificate: the stand-in always refuses with
 *   3070 (centre error), and lastErrorMessage() says why.
 * - makeCertificate makes a local certificate for one file: a text naming site, user and path
 *   with a SHA-256 digest of the three.
 * - encorderToFile writes dst from src when the certificate file exists; the stand-in's encoding
 *   is a plain copy.
 */
package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LibZoneDRM {

    public static final int ERROR_CENTER = 3070;
    public static final int ERROR_NO_CERTIFICATE = -2;
    public static final int ERROR_FILE = -3;

    /** Folder under which certificates are kept; the app's files/drm once a LibZoneDRM exists. */
    public static String SAVE_CERT_FOLDER = "";

    private String lastErrorMessage = "";

    public LibZoneDRM(Context context) {
        SAVE_CERT_FOLDER = new File(context.getFilesDir(), "drm").getPath();
    }

    public int saveCertificate(String siteID, String userID, String userPW, String userKey, String etcInfo,
                               String deviceID, String userAgent, String fileName, String filePath) {
        lastErrorMessage = "licence server not available (stand-in)";
        return ERROR_CENTER;
    }

    public String lastErrorMessage() {
        return lastErrorMessage;
    }

    /**
     * @return the certificate text, or "" when an argument is missing
     */
    public String makeCertificate(String siteID, String userID, String path) {
        if (siteID == null || userID == null || path == null) {
            lastErrorMessage = "missing site, user or path";
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((siteID + "\n" + userID + "\n" + path).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return "site=" + siteID + "\nuser=" + userID + "\npath=" + path + "\ndigest=" + hex + "\n";
        } catch (NoSuchAlgorithmException e) {
            lastErrorMessage = e.getMessage();
            return "";
        }
    }

    /**
     * @return 0 when dst is written, ERROR_NO_CERTIFICATE without the certificate file,
     * ERROR_FILE when src cannot be read or dst written
     */
    public int encorderToFile(String certificatePath, String srcPath, String dstPath) {
        if (!new File(certificatePath).isFile()) {
            lastErrorMessage = "no certificate: " + certificatePath;
            return ERROR_NO_CERTIFICATE;
        }
        try {
            Files.copy(new File(srcPath).toPath(), new File(dstPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            lastErrorMessage = e.getMessage();
            return ERROR_FILE;
        }
    }
}
