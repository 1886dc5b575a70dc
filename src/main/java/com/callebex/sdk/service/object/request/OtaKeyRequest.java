package com.callebex.sdk.service.object.request;

import org.joda.time.DateTime;

/**
 * A request about one key to the key backend, made by one of the builders below.
 */
public final class OtaKeyRequest {

    private Long otaId;
    private String extId;
    private DateTime beginDate;
    private DateTime endDate;
    private Long vehicleId;
    private String vehicleExtId;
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
        return otaId != null || (extId != null && !extId.isEmpty());
    }

    /**
     * Reads one key.
     */
    public static final class GetKeyBuilder {

        private final OtaKeyRequest request = new OtaKeyRequest();

        public GetKeyBuilder setOtaId(Long otaId) {
            request.otaId = otaId;
            return this;
        }

        public GetKeyBuilder setExtId(String extId) {
            request.extId = extId;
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

        public EndKeyBuilder(Long otaId) {
            request.otaId = otaId;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }
}
