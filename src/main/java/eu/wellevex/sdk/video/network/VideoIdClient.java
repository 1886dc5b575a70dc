/*
 * Builds the Retrofit implementation of VideoIdAPI over an OkHttp client that adds headers to
 * every request, parses JSON with Gson and returns RxJava 2 types. The API is built once in the
 * constructor, and getApi hands out that same instance.
 */
package eu.wellevex.sdk.video.network;

import eu.wellevex.sdk.video.contract.api.rest.VideoIdAPI;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class VideoIdClient {

    private final VideoIdAPI api;


    public VideoIdClient(String endpoint, String authorization, SslConfig sslConfig) {

        api = new Retrofit.Builder()
            .baseUrl(!endpoint.endsWith("/") ? endpoint + "/" : endpoint)
        .client(createHttpClient(authorization, sslConfig))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(VideoIdAPI.class);
    }

    private static OkHttpClient createHttpClient(String authorization, SslConfig sslConfig) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Without an SslConfig the builder keeps OkHttp's default TLS setup.
        if (sslConfig != null) {
            builder.sslSocketFactory(sslConfig.getSocketFactory(), sslConfig.getTrustManager());
        }
        builder.addInterceptor(chain -> interceptRequest(authorization, chain));
        return builder.build();
    }

    private static Response interceptRequest(String authorization, Interceptor.Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        // header replaces any existing value, so the given authorization overrides one already on
        // the request; with null the request's own header stays.
        if(authorization != null){
            requestBuilder =  requestBuilder.header("Authorization", authorization);
        }
        Request request = requestBuilder
                .header("Content-Type", "application/json")
                .build();
        return chain.proceed(request);
    }

    public VideoIdAPI getApi() {
        return api;
    }
}
