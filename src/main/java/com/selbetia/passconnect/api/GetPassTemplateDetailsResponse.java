/*
 * Wraps the single pass template parsed from the whole reply body. The getter is named
 * getPassTemplate although the field holds a search template type.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

final class GetPassTemplateDetailsResponse extends BaseResponse {

    private PMSearchPassTemplate mSearchPassTemplate;

    public PMSearchPassTemplate getPassTemplate() { return mSearchPassTemplate; }

    public static GetPassTemplateDetailsResponse fromJson(String json) {
        GetPassTemplateDetailsResponse response = new GetPassTemplateDetailsResponse();

        // Malformed JSON is swallowed, so getPassTemplate() is null but a response is still
        // returned.
        try { response.mSearchPassTemplate = getGson().fromJson(json, PMSearchPassTemplate.class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
