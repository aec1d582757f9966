// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.network;

/**
 * The outcome of one HTTP call: its status and its body (null when there was none).
 */
public class iM3HttpResponse {

    /**
     * HTTP status codes, plus NO_CONNECTION (code 0) for a call that got no answer at all.
     */
    public enum iM3HttpStatus {
        NO_CONNECTION(0),
        CONTINUE(100), SWITCHING_PROTOCOLS(101),
        OK(200), CREATED(201), ACCEPTED(202), NON_AUTHORITATIVE_INFORMATION(203), NO_CONTENT(204),
        RESET_CONTENT(205), PARTIAL_CONTENT(206),
        MULTIPLE_CHOICES(300), MOVED_PERMANENTLY(301), FOUND(302), SEE_OTHER(303), NOT_MODIFIED(304),
        USE_PROXY(305), TEMPORARY_REDIRECT(307), PERMANENT_REDIRECT(308),
        BAD_REQUEST(400), UNAUTHORIZED(401), PAYMENT_REQUIRED(402), FORBIDDEN(403), NOT_FOUND(404),
        METHOD_NOT_ALLOWED(405), NOT_ACCEPTABLE(406), PROXY_AUTHENTICATION_REQUIRED(407), REQUEST_TIMEOUT(408),
        CONFLICT(409), GONE(410), LENGTH_REQUIRED(411), PRECONDITION_FAILED(412), REQUEST_ENTITY_TOO_LARGE(413),
        REQUEST_URI_TOO_LONG(414), UNSUPPORTED_MEDIA_TYPE(415), REQUESTED_RANGE_NOT_SATISFIABLE(416),
        EXPECTATION_FAILED(417), UNPROCESSABLE_ENTITY(422), TOO_MANY_REQUESTS(429),
        INTERNAL_SERVER_ERROR(500), NOT_IMPLEMENTED(501), BAD_GATEWAY(502), SERVICE_UNAVAILABLE(503),
        GATEWAY_TIMEOUT(504), HTTP_VERSION_NOT_SUPPORTED(505);

        private final int mCode;

        iM3HttpStatus(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * The status with the given code, or null for a code not listed here.
         */
        public static iM3HttpStatus getByCode(int code) {
            for (iM3HttpStatus status : values()) {
                if (status.mCode == code) {
                    return status;
                }
            }
            return null;
        }
    }

    private final iM3HttpStatus mStatusCode;
    private final String mBody;

    public iM3HttpResponse(iM3HttpStatus statusCode, String body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    public iM3HttpStatus getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }
}
