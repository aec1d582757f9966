/*
 * Wraps the single pass parsed from a gift-creation reply. The body is read as the pass itself,
 * not as a wrapper object.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

@SuppressWarnings("unused")
final class CreateGiftResponse extends BaseResponse {
    private PMConsumerPass mPass;

    public PMConsumerPass getPass() { return mPass; }


    public static CreateGiftResponse fromJson(String json) {
        CreateGiftResponse response = new CreateGiftResponse();

        // A syntax error is swallowed, so getPass() is null but a response object is still
        // returned.
        try { response.mPass = getGson().fromJson(json, PMConsumerPass.class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
