package com.selbetia.passconnect.domainobjects;

import com.google.gson.GsonBuilder;
import com.selbetia.passconnect.api.PMFieldNamingStrategy;

/**
 * A device's push registration for the device web service: where to send it (the URL, which is
 * not part of the body) and who the device is. Setters return this so calls can be chained.
 */
public class WebServiceRequest {
    private transient String mUrl;
    private String mAuthorizationToken;
    private String mDeviceId;
    private String mPackageName;
    private String mAgencyId;
    private String mRegistrationId;
    private int mDeviceType;

    public String getUrl() {
        return mUrl;
    }

    public WebServiceRequest setUrl(String url) {
        mUrl = url;
        return this;
    }

    public WebServiceRequest setAuthorizationToken(String authorizationToken) {
        mAuthorizationToken = authorizationToken;
        return this;
    }

    public WebServiceRequest setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        return this;
    }

    public WebServiceRequest setPackageName(String packageName) {
        mPackageName = packageName;
        return this;
    }

    public WebServiceRequest setAgencyId(String agencyId) {
        mAgencyId = agencyId;
        return this;
    }

    public WebServiceRequest setRegistrationId(String registrationId) {
        mRegistrationId = registrationId;
        return this;
    }

    public WebServiceRequest setDeviceType(int deviceType) {
        mDeviceType = deviceType;
        return this;
    }

    /** The body: the fields other than the URL, named as the PassMarket API names them. */
    public String toJson() {
        return new GsonBuilder().setFieldNamingStrategy(new PMFieldNamingStrategy()).create().toJson(this);
    }
}
