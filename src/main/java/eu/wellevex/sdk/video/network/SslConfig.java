/*
 * Holds an SSLContext and its trust managers, so an OkHttp client can be given a socket factory
 * and an X509 trust manager together.
 */
package eu.wellevex.sdk.video.network;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslConfig {
    
    private TrustManager[] trustManagers;
    
    private SSLContext sslContext;
    
    public SslConfig(SSLContext sslContext, TrustManager[] trustManagers) {
        this.sslContext = sslContext;
        this.trustManagers = trustManagers;
    }
    
    public SSLSocketFactory getSocketFactory() {
        return sslContext.getSocketFactory();
    }
    
    public X509TrustManager getTrustManager() {
        // Takes the first trust manager; the array must be non-empty and start with an
        // X509TrustManager, or this throws.
        return (X509TrustManager) trustManagers[0];
    }
}
