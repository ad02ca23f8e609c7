package kr.ixtevio.lib.zoneplayer.util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking GET requests on OkHttp. Call it off the main thread.
 */
public class HttpUtil {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final HttpUtil INSTANCE = new HttpUtil();

    public static HttpUtil with() {
        return INSTANCE;
    }

    public static OkHttpClient client() {
        return CLIENT;
    }

    /**
     * The url with each params entry added as a query parameter (encoded), or null when the url
     * is not an http(s) URL.
     */
    public static HttpUrl withQuery(String url, Map<String, String> params) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null || params == null) {
            return httpUrl;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * A GET of url with params as the query and headers as request headers; entries with a null
     * value are left out of the headers.
     */
    public static Request newGetRequest(String url, Map<String, String> params, Map<String, String> headers) {
        HttpUrl httpUrl = withQuery(url, params);
        if (httpUrl == null) {
            return null;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl).get();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build();
    }

    /**
     * @return the body, or null when the url is not valid or the request fails
     */
    public OkHttpResponse get2(String url, Map<String, String> params, Map<String, String> headers) {
        Request request;
        try {
            request = newGetRequest(url, params, headers);
        } catch (IllegalArgumentException e) {
            Lib.log("request: " + e.getMessage());
            return null;
        }
        if (request == null) {
            return null;
        }
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            return new OkHttpResponse(body != null ? body.bytes() : null);
        } catch (IOException e) {
            Lib.log("request: " + e.getMessage());
            return null;
        }
    }
}
