package kr.ixtevio.lib.zoneplayer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Blocking GET requests on HttpURLConnection, for the platform versions that use it. Call it off
 * the main thread.
 */
public class HttpUrlUtil {

    private static final int TIME_OUT_CONNECTION = 10000;

    private static final HttpUrlUtil INSTANCE = new HttpUrlUtil();

    public static HttpUrlUtil with() {
        return INSTANCE;
    }

    /**
     * Host-name check for content URLs, made on the name alone: any named host passes. The
     * server's certificate chain is still checked by the platform's trust manager.
     */
    public static boolean isHostnameVerifier(String hostname) {
        return StringUtil.isNotBlank(hostname);
    }

    /**
     * Same contract as HttpUtil.get2: params go in the query, headers as request headers.
     *
     * @return the body (the error body for a failed status), or null when the url is not
     * valid or the request fails
     */
    public OkHttpResponse get2(String url, Map<String, String> params, Map<String, String> headers) {
        HttpUrl httpUrl = HttpUtil.withQuery(url, params);
        if (httpUrl == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) httpUrl.url().openConnection();
            conn.setConnectTimeout(TIME_OUT_CONNECTION);
            conn.setRequestMethod("GET");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getValue() != null) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            byte[] body = null;
            if (in != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    body = out.toByteArray();
                } finally {
                    in.close();
                }
            }
            return new OkHttpResponse(body);
        } catch (IOException e) {
            Lib.log("request: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
