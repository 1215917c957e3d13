/*
 * Declares the app's REST endpoints as a Retrofit 1 interface. Each annotation gives the HTTP verb
 * and a path relative to the adapter's endpoint. Parameters become path segments, query parameters
 * or a serialized body. Methods whose last argument is a Callback run asynchronously and report
 * through success or failure. Methods that return a value block the calling thread and return the
 * converted body, or the raw Response. The interface keeps no state; DBManager gets it from
 * RestClient.getApiService and pairs the list endpoints with FetchListCallback.
 */
package tv.vhx.api;


import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.HEAD;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import tv.vhx.model.VHXCollection;
import tv.vhx.model.VHXComment;
import tv.vhx.model.VHXItem;
import tv.vhx.model.VHXListItem;
import tv.vhx.model.VHXVideo;

/**
 * Defines API paths and formats
 *
 */
public interface ApiService {
    /**
     * The authorization code is placed in the path, while the client id and secret travel as query
     * parameters; the TokenHolder comes back through the callback.
     */
    @GET("/oauth/codes/{code}")
    void fetchToken(@Path("code") String code,
                              @Query("client_id") String client_id,
                              @Query("client_secret") String client_secret,
                              Callback<TokenHolder> tokenHolderCallback
    );

    /**
     * Blocking overload of the token exchange: the map is serialized as the request body and the
     * call waits for the parsed TokenHolder, so it cannot run on Android's main thread.
     */
    @POST("/oauth/token")
    TokenHolder fetchToken(@Body Map<String, String> tokenParams);

    /**
     * Same request as the blocking overload above, but the result is delivered to the callback
     * instead of returned.
     */
    @POST("/oauth/token")
    void fetchToken(@Body Map<String, String> tokenParams, Callback<TokenHolder> tokenHolderCallback);

    /**
     * The map is sent as the body and the server's reply is parsed into a CodeResponse.
     */
    @POST("/oauth/codes/")
    void fetchCode(@Body Map<String, String> codeParams, Callback<CodeResponse> codeResponseCallback);

    /**
     * The page number is the only parameter; page 1 is the page DBManager.loadLibrary pairs with
     * cached rows.
     */
    @GET("/library")
    void fetchLibrary(@Query("page") int page, Callback<ListHolder<VHXItem>> itemListHolderCallback);

    @GET("/packages/{id}")
    void fetchVideos(@Path("id") long packageId, Callback<ListHolder<VHXVideo>> listHolderCallback);

    @GET("/videos/{id}")
    void fetchVideoInfo(@Path("id") long videoId, Callback<VHXVideo> videoCallback);

    /**
     * The package URL is sent as an escaped query value, unlike the product and subscription URLs
     * elsewhere, which pass encodeValue=false.
     */
    @GET("/videos")
    void fetchPackageVideos(@Query("package") String packageUrl, @Query("page") int page, Callback<ListHolder<VHXListItem>> listHolderCallback);

    /**
     * With encode=false the status_url value is inserted verbatim, so "a/b/status" yields the path
     * "/a/b/status" with its slashes kept. The explicit headers mark the raw TypedInput body as
     * JSON.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("/{status_url}")
    void checkStatus(@Body TypedInput body, @Path(value = "status_url", encode = false) String url, Callback<TokenHolder> tokenHolderCallback);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("/login/")
    void getLogin(@Body TypedInput body, Callback<TokenHolder> callback);

    /**
     * encodeValue=false leaves the email unescaped, so characters such as "@" or "+" reach the
     * query string exactly as given.
     */
    @GET("/customers/") void checkBrandedEmail(@Query(value = "email", encodeValue = false) String email, @Query("product") String productUrl, Callback<BrandedLogin> callback);

    @GET("/me/") void checkSubscription(@Query("product") String productUrl, Callback<BrandedLogin> callback);

    @GET("/subscription/{id}") void getSubscription(@Path("id") long subscriptionId, @Query("page") int page, Callback<String> callback);

    /**
     * The TypedInput is sent as the body unchanged, so the caller must already have encoded it as
     * the JSON the Content-Type header declares.
     */
    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("/customers") void postPurchase(@Body TypedInput email, Callback<CustomerResponse>cb);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("/customers/find_by_billing") void restore(@Body TypedInput email, Callback<CustomerResponse>cb);

    //Comments
    @POST("/comments") void postComment(@Body Map<String, String> commentBody, Callback<VHXComment>commentCallback);

    /**
     * Comments are paged per video, and the video is identified by its permalink rather than a
     * numeric id.
     */
    @GET("/comments") void fetchCommentsForVideo(@Query("video") String permalink, @Query("page") int page, Callback<CommentsHolder> holderCallback);

    /**
     * Replies are addressed by the parent comment's id in the path, and the same permalink and
     * page parameters are added as query parameters.
     */
    @GET("/comments/{id}") void fetchRepliesForComment(@Path("id") long commentId, @Query("video") String permalink, @Query("page") int page, Callback<CommentsHolder> holderCallback);

    //Device
    @POST("/devices") void sendPushToken(@Body Map<String, String> deviceParams, Callback<String> callback);

    //Collections
    @GET("/collections?type=category&subscription=:href") void fetchCollections(@Query(value = "subscription", encodeValue = false) String productUrl, @Query("page") int page, Callback<ListHolder<VHXListItem>> callback);

    /**
     * The type filter is fixed in the annotation; only the subscription URL, sent unescaped, and
     * the page are added per call.
     */
    @GET("/collections?type=series,movie,playlist") void fetchBrowseAll(@Query(value = "subscription", encodeValue = false) String productUrl, @Query("page") int page, Callback<ListHolder<VHXListItem>> callback);

    @GET("/collections/{id}") void fetchCollectionInfo(@Path("id") long collectionId, Callback<VHXCollection> collectionCallback);

    /**
     * The product URL is passed unescaped as a query value, while the collection id fills the
     * path.
     */
    @GET("/collections/{id}/items") void fetchSubCollections(@Query(value = "product", encodeValue = false) String url, @Path("id") long subId, @Query("page") int page, Callback<ListHolder<VHXListItem>> listCallback);

    /**
     * Both values are placed into the path template. For example, "browse/x?site=7" with page 2
     * becomes "/browse/x?site=7&page=2". DBManager.loadSubCollections always adds a "?" first, so
     * "&page" follows a query string.
     */
    @GET("/{path}&page={page}") void getBrowseItems(@Path(value = "path", encode = false) String url, @Path("page") int page, Callback<ListHolder<VHXListItem>> listCallback);

    /**
     * Unlike the other list calls, per_page is chosen by the caller, and the elements are parsed
     * as VHXCollection.
     */
    @GET("/browse") void getBrowse(@Query(value = "product", encodeValue = false) String url, @Query("page") int page, @Query("per_page") int perPage, Callback<ListHolder<VHXCollection>> callback);

    /**
     * Asynchronous, paged form of the video search; the two-argument overload below sends the same
     * request without a page and blocks for the ListHolder.
     */
    @GET("/videos?query=:query&subscription=:href") void searchForVideos(@Query(value = "subscription", encodeValue = false) String url, @Query("query") String query, @Query("page") int page, Callback<ListHolder<VHXListItem>> listHolderCallback);

    @GET("/videos?query=:query&package=:href") void searchForPackageVideos(@Query(value = "package", encodeValue = false) String url, @Query("query") String query, @Query("page") int page, Callback<ListHolder<VHXListItem>> listHolderCallback);

    /**
     * Blocking variant: it returns the converted ListHolder directly and must run off the main
     * thread.
     */
    @GET("/videos?query=:query&subscription=:href") ListHolder<VHXListItem> searchForVideos(@Query(value = "subscription", encodeValue = false) String url, @Query("query") String query);

    @GET("/collections?query=:query&subscription=:href") void searchForCollections(@Query(value = "subscription", encodeValue = false) String url, @Query("query") String query, @Query("page") int page, Callback<ListHolder<VHXListItem>> listHolderCallback);

    /**
     * Blocking variant of the collection search, returning the parsed ListHolder directly.
     */
    @GET("/collections?query=:query&subscription=:href") ListHolder<VHXListItem> searchForCollections(@Query(value = "subscription", encodeValue = false) String url, @Query("query") String query);

    @GET("/me/watching") void getWatching(@Query(value = "product", encodeValue = false) String productUrl, Callback<ListHolder<VHXListItem>> listCallback);

    @GET("/collections/{id}/watching") void getCollectionWatching(@Path("id") long id, Callback<ListHolder<VHXVideo>> listCallback);

    /**
     * per_page=500 is fixed in the path, so the watchlist is requested in a single call; only the
     * product URL is added.
     */
    @GET("/me/watchlist?per_page=500") void getWatchlist(@Query(value = "product", encodeValue = false)String productUrl, Callback<ListHolder<VHXListItem>> holderCallback);

    /**
     * Adding sends the video identifier in a PUT body, while removal below identifies the video by
     * permalink in a DELETE query.
     */
    @PUT("/me/watchlist") void addToWatchlist(@Body Map<String, String> videoId, Callback<String>callback);

    @DELETE("/me/watchlist") void removeFromWatchlist(@Query("video") String permaLink, Callback<String>stringCallback);

    /**
     * This call and updateUserDisplayName hit the same PUT endpoint; which setting changes depends
     * only on the keys in the map.
     */
    @PUT("/settings")
    void updatePassword(@Body Map<String, String> passwordParams, Callback<String> cb);

    @PUT("/settings")
    void updateUserDisplayName(@Body Map<String, String> userNameMap, Callback<String>cb);
    
    /**
     * The file URL is inserted unescaped, so a relative path containing slashes can be requested;
     * this overload blocks and returns the parsed list.
     */
    @GET("/{file_url}") List<VideoFileUrl> fetchVideoUrl(@Path(value = "file_url", encode = false) String fileUrl);

    @GET("/{file_url}") void fetchVideoUrl(@Path(value = "file_url", encode = false) String fileUrl, Callback<List<VideoFileUrl>>urlCallback);

    /**
     * Returns the unconverted Response, which exposes the status and headers of the file request
     * without parsing a body.
     */
    @GET("/{file_url}") Response fetchVideoUrlHeader(@Path(value = "file_url", encode = false) String fileUrl);

    /**
     * The customer id fills the path segment, and the subscription URL is added as an escaped
     * query parameter.
     */
    @HEAD("/customers/{id}?subscription=:href") void checkBranded(@Path("id") String customerId, @Query("subscription") String url, Callback<String> callback);
}
