/*
 * Gathers the values of one key request for the key backend, and the private constructor leaves
 * the nested builders as the only way to make one. Each builder wraps a single request, fills just
 * the fields its kind of call uses and returns that object from create(), so every field it
 * doesn't set stays null. UpdateKeyBuilder, GenerateTokensBuilder, EnableKeyBuilder and
 * EndKeyBuilder take the key id in their constructors, while GetKeyBuilder and CreateKeyBuilder
 * set names only through setters. isValid then checks that the request names a key.
 */
package com.callebex.sdk.service.object.request;

import org.joda.time.DateTime;

/**
 * A request about one key to the key backend, made by one of the builders below.
 */
public final class OtaKeyRequest {

    /**
     * Never set by CreateKeyBuilder, so a created-key request leaves it null.
     */
    private Long otaId;
    private String extId;
    private DateTime beginDate;
    private DateTime endDate;
    private Long vehicleId;
    private String vehicleExtId;
    /**
     * These Boolean and Integer fields stay null when their setter isn't called, which is not the
     * same as false or 0.
     */
    private Boolean enableNow;
    private String security;
    private Integer tokenNbr;
    private Boolean singleShotSecurity;

    private OtaKeyRequest() {
    }

    public Long getOtaId() {
        return otaId;
    }

    public String getExtId() {
        return extId;
    }

    public DateTime getBeginDate() {
        return beginDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public String getVehicleExtId() {
        return vehicleExtId;
    }

    public Boolean isEnableNow() {
        return enableNow;
    }

    public String getSecurity() {
        return security;
    }

    public Integer getTokenNbr() {
        return tokenNbr;
    }

    public Boolean isSingleShotSecurity() {
        return singleShotSecurity;
    }

    /**
     * A request about an existing key names it by its id or its external id.
     */
    public boolean isValid() {
        // Example: otaId 7 passes whatever extId is; otaId null with extId "K1" passes; otaId null
        // with extId null fails.
        return otaId != null || (extId != null && !extId.isEmpty());
    }

    /**
     * Reads one key.
     */
    public static final class GetKeyBuilder {

        /**
         * create() returns this same instance each time, so a setter called after create() still
         * changes the request already returned.
         */
        private final OtaKeyRequest request = new OtaKeyRequest();

        public GetKeyBuilder setOtaId(Long otaId) {
            request.otaId = otaId;
            return this;
        }

        public GetKeyBuilder setExtId(String extId) {
            request.extId = extId;
            return this;
        }

        /**
         * Either setter may be skipped; if both are, isValid on the result is false.
         */
        public OtaKeyRequest create() {
            return request;
        }
    }

    /**
     * Creates a key for a vehicle, named by its id or its external id. The key itself is named by
     * its external id.
     */
    public static final class CreateKeyBuilder {

        /**
         * Because otaId is never set here, isValid on a created request holds only when setExtId
         * was given a non-empty value.
         */
        private final OtaKeyRequest request = new OtaKeyRequest();

        public CreateKeyBuilder setExtId(String extId) {
            request.extId = extId;
            return this;
        }

        public CreateKeyBuilder setBeginDate(DateTime beginDate) {
            request.beginDate = beginDate;
            return this;
        }

        public CreateKeyBuilder setEndDate(DateTime endDate) {
            request.endDate = endDate;
            return this;
        }

        public CreateKeyBuilder setVehicleId(Long vehicleId) {
            request.vehicleId = vehicleId;
            return this;
        }

        public CreateKeyBuilder setVehicleExtId(String vehicleExtId) {
            request.vehicleExtId = vehicleExtId;
            return this;
        }

        public CreateKeyBuilder setEnableNow(Boolean enableNow) {
            request.enableNow = enableNow;
            return this;
        }

        public CreateKeyBuilder setSecurity(String security) {
            request.security = security;
            return this;
        }

        public CreateKeyBuilder setTokenNbr(Integer tokenNbr) {
            request.tokenNbr = tokenNbr;
            return this;
        }

        public CreateKeyBuilder setSingleShotSecurity(Boolean singleShotSecurity) {
            request.singleShotSecurity = singleShotSecurity;
            return this;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }

    /**
     * Changes the key with this id: the values set here replace the key's own.
     */
    public static final class UpdateKeyBuilder {

        private final OtaKeyRequest request = new OtaKeyRequest();

        /**
         * A null id here still passes isValid if setExtId later gives a non-empty extId.
         */
        public UpdateKeyBuilder(Long otaId) {
            request.otaId = otaId;
        }

        public UpdateKeyBuilder setExtId(String extId) {
            request.extId = extId;
            return this;
        }

        public UpdateKeyBuilder setBeginDate(DateTime beginDate) {
            request.beginDate = beginDate;
            return this;
        }

        public UpdateKeyBuilder setEndDate(DateTime endDate) {
            request.endDate = endDate;
            return this;
        }

        public UpdateKeyBuilder setSecurity(String security) {
            request.security = security;
            return this;
        }

        public UpdateKeyBuilder setTokenNbr(Integer tokenNbr) {
            request.tokenNbr = tokenNbr;
            return this;
        }

        public UpdateKeyBuilder setSingleShotSecurity(Boolean singleShotSecurity) {
            request.singleShotSecurity = singleShotSecurity;
            return this;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }

    /**
     * Asks for more virtual keys (tokens) for the key with this id.
     */
    public static final class GenerateTokensBuilder {

        private final OtaKeyRequest request = new OtaKeyRequest();

        /**
         * The result carries only the key id and, if set, tokenNbr; dates and security stay null.
         */
        public GenerateTokensBuilder(Long otaId) {
            request.otaId = otaId;
        }

        public GenerateTokensBuilder setTokenNbr(Integer tokenNbr) {
            request.tokenNbr = tokenNbr;
            return this;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }

    /**
     * Enables the key with this id.
     */
    public static final class EnableKeyBuilder {

        private final OtaKeyRequest request = new OtaKeyRequest();

        /**
         * There is no setter, so a null id makes isValid false.
         */
        public EnableKeyBuilder(Long otaId) {
            request.otaId = otaId;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }

    /**
     * Ends the key with this id.
     */
    public static final class EndKeyBuilder {

        private final OtaKeyRequest request = new OtaKeyRequest();

        /**
         * As with EnableKeyBuilder, a null id leaves isValid false.
         */
        public EndKeyBuilder(Long otaId) {
            request.otaId = otaId;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }
}
