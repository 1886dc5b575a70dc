/*
 * Starts the SDK service in onCreate and holds callbacks that ask for it until onServiceReady
 * delivers the service; callbacks that ask later get the stored service at once. It also gives
 * React Native the single CalleBexPackage and builds the notification the SDK shows.
 */
package host.exp.exponent;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.service.CalleBexService;
import com.callebex.sdk.service.core.callback.ServiceStateCallback;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the SDK service and hands it to the native module once it runs.
 */
public class MainApplication extends Application implements ReactApplication, OtaNotificationInterface, ServiceStateCallback {

    private static final String CHANNEL_ID = "callebex";

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Collections.<ReactPackage>singletonList(new CalleBexPackage());
        }
    };

    /**
     * Waiting callbacks. Each one is called once and then the list is emptied, so none is kept
     * once the service is known.
     */
    private final List<ServiceStateCallback> serviceListeners = new ArrayList<>();
    private CalleBexService service;

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, CalleBexService.class));
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * The callback gets the service at once when it runs, else as soon as it starts.
     */
    public void setOnListenService(ServiceStateCallback callback) {
        // A callback registered after onServiceReady is answered now rather than queued, since the
        // list would not be drained again.
        if (service != null) {
            callback.onServiceReady(service);
        } else {
            serviceListeners.add(callback);
        }
    }

    @Override
    public void onServiceReady(CalleBexService service) {
        this.service = service;
        for (ServiceStateCallback listener : serviceListeners) {
            listener.onServiceReady(service);
        }
        serviceListeners.clear();
    }

    /**
     * Shown while the SDK service stays in the foreground, connected to a vehicle.
     */
    @Override
    public Notification getNotification() {
        // NotificationChannel exists only from Android 8.0. Creating a channel whose id already
        // exists only updates its name, so repeated calls leave one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // On older versions the compat builder ignores the channel id.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.vehicle_connected))
                .build();
    }
}
