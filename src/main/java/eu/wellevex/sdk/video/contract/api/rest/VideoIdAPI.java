/*
 * Declares the Retrofit endpoints of the video identification REST service, each returning an
 * RxJava Observable that delivers the converted response when subscribed. The Retrofit instance
 * behind it needs an RxJava call adapter and converters for the DTOs and maps.
 */
package eu.wellevex.sdk.video.contract.api.rest;

import eu.wellevex.sdk.video.contract.dto.domain.IDType;
import eu.wellevex.sdk.video.contract.dto.rest.request.VideoIDCreate;
import eu.wellevex.sdk.video.contract.dto.rest.response.IceServerInfo;
import eu.wellevex.sdk.video.contract.dto.rest.response.SdkSettings;
import eu.wellevex.sdk.video.contract.dto.rest.response.VideoIDCreated;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;
import java.util.Map;

public interface VideoIdAPI {

    @GET("videoid.idtypes")
    Observable<List<IDType>> getVideoIDTypes(@Body String countryIso3);

    /**
     * The id is put into the path, so getVideoIDType(5) requests videoid.idtypes/5.
     */
    @GET("videoid.idtypes/{id}")
    Observable<IDType> getVideoIDType(@Path("id") int id);

    /**
     * The three creation calls post the same VideoIDCreate body and share one response type; only
     * the path picks the kind of session.
     */
    @POST("videoid.request")
    Observable<VideoIDCreated> createVideo(@Body VideoIDCreate videoIDCreate);

    @POST("videoscan.request")
    Observable<VideoIDCreated> createVideoScan(@Body VideoIDCreate videoIDCreate);

    @POST("smileid.request")
    Observable<VideoIDCreated> createSmileID(@Body VideoIDCreate videoIDCreate);

    @GET("videoid.messagesMapping")
    Observable<Map<String, Object>> retrieveMessagesMapping();

    /**
     * The language goes into the path and protocol into the query string; the reply is a two-level
     * map of strings.
     */
    @GET("videoid.messages/{lang}")
    Observable<Map<String, Map<String, String>>> retrieveMessages(@Path("lang") String lang, @Query("protocol") String protocol);

    @GET("videoid.sdkSettings")
    Observable<SdkSettings> getSdkSettings();

    @GET("ice-server")
    Observable<List<IceServerInfo>> retrieveIceServers();
}
