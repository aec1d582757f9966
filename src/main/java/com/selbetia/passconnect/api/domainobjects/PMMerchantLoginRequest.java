/*
 * Extends PMLoginRequest with a manager code and offers a factory that fills email, password and
 * code in one call.
 */
package com.selbetia.passconnect.api.domainobjects;

public final class PMMerchantLoginRequest extends PMLoginRequest {

    private String mManagerCode;

    public String getManagerCode() {
        return mManagerCode;
    }
    /**
     * Returns this so the call can be chained with the other setters.
     */
    public PMMerchantLoginRequest setManagerCode(String managerCode) {
        mManagerCode = managerCode;
        return this;
    }

    /**
     * Builds a new request, applies the inherited email and password setters, then sets the
     * manager code; no argument is checked here.
     */
    public static PMMerchantLoginRequest createInitialized(final String emailAddress,
                                                           final String password,
                                                           final String managerCode) {
        PMMerchantLoginRequest request = new PMMerchantLoginRequest();
        request.setEmailAddress(emailAddress);
        request.setPassword(password);
        request.setManagerCode(managerCode);
        return request;
    }

}
