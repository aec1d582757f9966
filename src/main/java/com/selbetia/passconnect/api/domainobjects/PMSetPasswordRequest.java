/*
 * Carries a code and a new password for a set-password call, filled in through chained setters
 * that return this; unlike the search types, it is not Parcelable.
 */
package com.selbetia.passconnect.api.domainobjects;

public final class PMSetPasswordRequest extends BaseRequest{
    protected String mCode;
    protected String mPassword;
    
    public String getCode() {
        return mCode;
    }
    
    public PMSetPasswordRequest setCode(String code) {
        mCode = code;
        return this;
    }
    
    public String getPassword() {
        return mPassword;
    }
    
    public PMSetPasswordRequest setPassword(String password) {
        mPassword = password;
        return this;
    }
    
}
