package com.callebex.sdk.service.api.enumerator;

/**
 * The key backend's environments. Their addresses are a setting: the system property
 * "callebex.url.qa", "callebex.url.sandbox" or "callebex.url.production", else "callebex.url".
 */
public enum Url {
    QA,
    SANDBOX,
    PRODUCTION;

    /**
     * The environment's base address, ending in "/".
     */
    public String getUrl() {
        String url = System.getProperty("callebex.url." + name().toLowerCase(),
                System.getProperty("callebex.url", "http://localhost:8089/"));
        return url.endsWith("/") ? url : url + "/";
    }
}
