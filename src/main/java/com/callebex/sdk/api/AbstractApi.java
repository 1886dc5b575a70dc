/*
 * Builds and caches a Retrofit service for a remote API on top of an OkHttp client, with Gson
 * reading and writing only @Expose fields and handling Joda DateTime, two list types and a type
 * adapter factory. The client's interceptors run in this order: one adds app and device headers,
 * one signs the request with a SHA-512 hash and retries on I/O failure, and one logs. Timeouts
 * start at 10 and 20 seconds, but the SecurityManager may change them when the client is built.
 * configureTimeouts drops the cached service and builds a new one. Retrofit callbacks are
 * delivered on the Android main thread.
 */
package com.callebex.sdk.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.callebex.sdk.api.model.ApiVirtualKey;
import com.callebex.sdk.api.model.ApiVehicle;
import com.callebex.sdk.api.serializer.DateTimeSerializer;
import com.callebex.sdk.api.serializer.ItemListDeserializer;
import com.callebex.sdk.api.serializer.ListDeserializer;
import com.callebex.sdk.api.serializer.OtaApiTypeAdapterFactory;
import com.callebex.sdk.core.tool.HashingTool;
import com.callebex.sdk.core.tool.OtaLogger;
import com.callebex.sdk.security.SecurityManager;
import com.callebex.sdk.service.api.enumerator.Url;

import okio.Buffer;
import okio.BufferedSink;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.joda.time.DateTime;

/**
 * Subclasses reach the API through getServices and the keys through getSecurityManager, and both
 * are created on first use.
 */
abstract class AbstractApi {

    /**
     * Added, in milliseconds, to the device clock when a request is signed, so a nonzero value
     * shifts the signed timestamp; it is static, so every instance shares it.
     */
    public static long timeOffset = 0;
    protected final Context context;

    private SecurityManager securityManager;
    private ApiServices services;
    private Gson gson;
    private HttpLoggingInterceptor loggingInterceptor;
    private Url url;
    private final String packageName;
    private final String appName;
    private final String versionName;
    private final String versionCode;
    /**
     * In seconds, and read only when the client is built, so a new value needs a rebuild through
     * configureTimeouts.
     */
    private long connectTimeout;
    private long readTimeout;

    AbstractApi(Context context, Url url) {

        this.gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
                .registerTypeAdapter(new TypeToken<List<ApiVirtualKey>>() {
                }.getType(), new ListDeserializer())
                .registerTypeAdapter(new TypeToken<List<ApiVehicle>>() {
                }.getType(), new ItemListDeserializer())
                .registerTypeAdapterFactory(new OtaApiTypeAdapterFactory())
                .create();

        loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                OtaLogger.isInDebugMode();
            }
        });

        this.url = url;
        this.context = context;

        // App identity is read once here and reused in every request's headers.
        this.packageName = this.context.getPackageName();
        this.appName = readAppName(context);
        this.versionCode = readVersionCode(context);
        this.versionName = readVersionName(context);

        this.connectTimeout = 10L;
        this.readTimeout = 20L;
    }

    /**
     * Falls back to "0.0" when the package manager cannot find this package.
     */
    private static String readVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0.0";
        }
    }

    /**
     * Returns the integer version code as text, or "0" when the package is not found.
     */
    private static String readVersionCode(Context context) {
        try {
            return Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Returns the label the package manager shows for this app, or "Unknown" when the lookup
     * fails; the result feeds the User-Agent header.
     */
    private static String readAppName(Context context) {

        PackageManager packageManager;
        ApplicationInfo applicationInfo;

        packageManager = context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        final CharSequence applicationName;
        if (applicationInfo != null) {
            applicationName = packageManager.getApplicationLabel(applicationInfo);
        } else {
            applicationName = "Unknown";
        }
        return (String) applicationName;
    }

    /**
     * Not synchronized, unlike getServices.
     */
    protected final SecurityManager getSecurityManager() {
        if (securityManager == null) {
            securityManager = new SecurityManager(context);
        }
        return securityManager;
    }

    /**
     * Synchronized so that concurrent first calls build only one client; the SecurityManager is
     * given the stored timeouts and returns the values actually used.
     */
    protected final synchronized ApiServices getServices() {
        if (services == null) {
            OtaLogger.log(Log.DEBUG, "AbstractApi", "init OTA keys Private API on URL: " + this.url.getUrl());
            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(getSecurityManager().getConnectTimeout(this.connectTimeout), TimeUnit.SECONDS)
                    .readTimeout(getSecurityManager().getReadTimeout(this.readTimeout), TimeUnit.SECONDS)
                    .addInterceptor(new HeadersInterceptor())
                    .addInterceptor(new RetryInterceptor())
                    .addInterceptor(this.loggingInterceptor);
            final OkHttpClient client = builder.build();
            this.services = new Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create(this.gson))
                    .baseUrl(this.url.getUrl())
                    .client(client)
                    .callbackExecutor(new MainThreadExecutor())
                    .build()
                    .create(ApiServices.class);
        }
        return this.services;
    }

    /**
     * Clears the cached service first so that getServices builds a new client with the new values;
     * a service reference fetched earlier keeps its old client.
     */
    public synchronized void configureTimeouts(final int connectTimeout, final int readTimeout) {
        this.services = null;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.getServices();
    }

    // Replaces every code point outside the printable ASCII range with '?'
    public static String stripNonAscii(final String s) {
        // The first loop looks for the first code point outside 32..126, and if it finds none the
        // string is returned as it is, without a copy.
        final int length = s.length();
        int index = 0;
        while (index < length) {
            final int codePoint = s.codePointAt(index);
            if (codePoint <= 31 || codePoint >= 127) {
                break;
            }
            index += Character.charCount(codePoint);
        }
        if (index >= length) {
            return s;
        }
        // Copies the clean prefix, then writes each later code point or 63 ('?') in its place. A
        // surrogate pair counts as one code point, so an emoji becomes a single '?'. Example:
        // "Café" keeps "Caf", and é (233) becomes '?', giving "Caf?".
        Buffer buffer = new Buffer();
        buffer.writeUtf8(s, 0, index);
        while (index < length) {
            final int codePoint = s.codePointAt(index);
            buffer.writeUtf8CodePoint(codePoint > 31 && codePoint < 127 ? codePoint : 63);
            index += Character.charCount(codePoint);
        }
        return buffer.readUtf8();
    }

    /**
     * Runs each runnable by posting it to a handler on the main looper.
     */
    private final class MainThreadExecutor implements Executor {
        private final Handler handler;

        private MainThreadExecutor() {
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void execute(final Runnable runnable) {
            this.handler.post(runnable);
        }
    }

    private final class HeadersInterceptor implements Interceptor {
        private final AbstractApi owner;

        private HeadersInterceptor() {
            this.owner = AbstractApi.this;
        }

        @Override
        public Response intercept(final Chain chain) throws IOException {
            final Request request = chain.request();
            // Manufacturer and model are cut to at most 30 characters, and the app name is passed
            // through stripNonAscii because OkHttp rejects header values that hold non-ASCII
            // characters.
            final Request.Builder builder = request.newBuilder()
                    .addHeader("auth-appId", this.owner.getSecurityManager().getAppId())
                    .addHeader("sdk-version", "3.10.1")
                    .addHeader("mobile-os", "Android " + Build.VERSION.SDK_INT)
                    .addHeader("mobile-manufacturer", Build.MANUFACTURER.substring(0, Math.min(30, Build.MANUFACTURER.length())))
                    .addHeader("mobile-model", Build.MODEL.substring(0, Math.min(30, Build.MODEL.length())))
                    .addHeader("app-identifier", this.owner.packageName)
                    .addHeader("User-Agent", String.format("%s/%s/%s", AbstractApi.stripNonAscii(this.owner.appName), this.owner.versionName, this.owner.versionCode));
            return chain.proceed(builder.build());
        }
    }

    private final class RetryInterceptor implements Interceptor {
        private final AbstractApi owner;

        private RetryInterceptor() {
            this.owner = AbstractApi.this;
        }

        @Override
        public Response intercept(final Chain chain) throws IOException {
            final Request request = chain.request();
            String contentAsString = "";
            // The body is written into a buffer so it can be read as UTF-8 text for the signature;
            // a request without a body signs an empty string in that place.
            if (request.body() != null) {
                final BufferedSink sink = new Buffer();
                request.body().writeTo(sink);
                contentAsString = sink.buffer().readUtf8();
                sink.close();
            }
            // The same value is hashed into the signature and sent in auth-timestamp.
            final long millisecondsInUtc = Calendar.getInstance().getTimeInMillis() + AbstractApi.timeOffset;
            final Request.Builder builder = request.newBuilder();
            final String apiKey = this.owner.getSecurityManager().getApiKey();
            // A URL that contains "authenticate" is signed with the authentication key, and any
            // other URL with the session key.
            final String secret = request.url().toString().contains("authenticate")
                    ? this.owner.getSecurityManager().getAuthenticationKey()
                    : this.owner.getSecurityManager().getSessionKey();
            final String method = request.method();
            final String url = request.url().toString();
            // Signature over key, secret, method, url, body and timestamp
            builder.addHeader("auth-signature", HashingTool.toSha512(apiKey + "+" + secret + "+" + method + "+" + url + "+" + contentAsString + "+" + millisecondsInUtc))
                    .addHeader("auth-timestamp", Long.toString(millisecondsInUtc));
            // Built once, so every retry resends the same signature and timestamp.
            final Request signedRequest = builder.build();
            Response response = null;
            IOException ex = null;
            // Counted per call, as the client and this interceptor serve requests that run at once.
            int retryCount = 0;
            // Makes up to three attempts: each IOException is logged and counted, and the loop
            // stops at the first response of any status, so HTTP error statuses are not retried.
            do {
                try {
                    response = chain.proceed(signedRequest);
                } catch (IOException e) {
                    ex = e;
                    OtaLogger.log(Log.ERROR, "AbstractApi", "Exception : " + ex.getMessage() + " (retry=" + retryCount + ")");
                    ++retryCount;
                }
            } while (response == null && retryCount < 3);
            // After three failed attempts the last IOException is rethrown to the caller.
            if (response == null) {
                throw ex;
            }
            return response;
        }
    }
}
