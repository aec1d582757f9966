/*
 * Wraps the single pass parsed from a pass-creation reply. The body is read as the pass itself, so
 * the inherited error fields stay unset.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

@SuppressWarnings("unused")
final class CreatePassResponse extends BaseResponse {


    private PMConsumerPass mPass;

    public PMConsumerPass getPass() { return mPass; }

    public static CreatePassResponse fromJson(String json) {
        CreatePassResponse response = new CreatePassResponse();

        // A syntax error is swallowed, leaving getPass() null on a non-null response.
        try { response.mPass = getGson().fromJson(json, PMConsumerPass.class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
