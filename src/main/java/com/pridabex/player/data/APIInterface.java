/*
 * Retrofit declares one GET call; each entry of the query map becomes a URL query parameter, and
 * the reply body becomes an AppVersion.
 */
package com.pridabex.player.data;

import com.pridabex.player.data.dto.AppVersion;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * The app's own API, relative to string/url_api.
 */
public interface APIInterface {

    @GET("app/version")
    Call<AppVersion> getAppVersion(@QueryMap HashMap<String, String> params);
}
