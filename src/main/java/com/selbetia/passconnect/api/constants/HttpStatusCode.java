package com.selbetia.passconnect.api.constants;

import com.selbetia.toolkit.network.iM3HttpResponse;

/**
 * The HTTP outcomes the app tells apart; CONNECTION_ERROR is a call that got no answer.
 */
public enum HttpStatusCode {
    CONNECTION_ERROR(0), OK(200), CREATED(201), NO_CONTENT(204), FOUND(302), BAD_REQUEST(400),
    UNAUTHORIZED(401), FORBIDDEN(403), NOT_FOUND(404), CONFLICT(409), INTERNAL_SERVER_ERROR(500);

    private final int mCode;

    HttpStatusCode(int code) {
        mCode = code;
    }

    /**
     * The code for a toolkit status (NO_CONNECTION is CONNECTION_ERROR), or null for one not
     * listed here.
     */
    public static HttpStatusCode getByStatusCode(iM3HttpResponse.iM3HttpStatus status) {
        if (status != null) {
            for (HttpStatusCode code : values()) {
                if (code.mCode == status.getCode()) {
                    return code;
                }
            }
        }
        return null;
    }
}
