/*
 * Declares two Retrofit calls: video info looked up by numeric id, and a quality list fetched from
 * a URL or path the caller supplies.
 */
package com.valrebex.player.vhx;

import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

interface VHXApiService {

    @GET("/videos/{id}")
    Call<VHXVideoInfo> fetchVideoInfo(@Path("id") long id);

    @GET
    Call<List<VHXVideoQuality>> fetchVideoUrl(@Url String url);
}
