package com.callebex.sdk.service.object.request;

/**
 * What the SDK needs to open a session on the key backend.
 */
public final class OtaSessionRequest {

    private String deviceToken;
    private String apiKey;
    private String secretKey;

    private OtaSessionRequest() {
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * A session needs the access device's token.
     */
    public boolean isValid() {
        return deviceToken != null && !deviceToken.isEmpty();
    }

    /**
     * A session for an access device, known by its token.
     */
    public static final class AccessDeviceBuilder {

        private final OtaSessionRequest request = new OtaSessionRequest();

        public AccessDeviceBuilder(String deviceToken) {
            request.deviceToken = deviceToken;
        }

        public OtaSessionRequest create() {
            return request;
        }
    }
}
