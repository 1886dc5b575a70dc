package com.callebex.sdk.service.object.response;

import com.callebex.sdk.api.model.ApiVirtualKey;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * A key as the SDK hands it out. A key read from the backend also carries its virtual keys
 * (offline tokens), which Key.insertKey and Key.updateKey store; a key read from the database
 * only tells how many are left.
 */
@Getter
@Setter
public class OtaKey {
    private Long otaId;
    private String extId;
    private DateTime beginDate;
    private DateTime endDate;
    private String firstname;
    private String lastname;
    private String status;
    private Date lastUsedAt;
    /**
     * A key is enabled while it has a virtual key to open its vehicle with.
     */
    private boolean enabled;
    private int remainingTokens;
    private OtaVehicle vehicle;
    private ApiVirtualKey virtualKey;
    private List<ApiVirtualKey> virtualKeys;
}
