package kr.ixtevio.lib.zoneplayer.network;

import java.util.HashMap;

import kr.ixtevio.lib.zoneplayer.util.HttpUtil;

import okhttp3.Callback;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The HTTP clients of the app's own API: Retrofit for typed calls, OkHttp for plain ones.
 */
public class CustomHTTPClient {

    public static Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HttpUtil.client())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * An asynchronous GET: params go in the query, headers as request headers. callback runs on
     * OkHttp's thread. An url that is not http(s) throws IllegalArgumentException.
     */
    public void getAsync(String url, HashMap<String, String> headers, HashMap<String, String> params, Callback callback) {
        Request request = HttpUtil.newGetRequest(url, params, headers);
        if (request == null) {
            throw new IllegalArgumentException("invalid url: " + url);
        }
        HttpUtil.client().newCall(request).enqueue(callback);
    }
}
