/*
 * Wraps the favorite account ids read from a bare JSON array of strings.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;

final class GetFavoriteAccountIdsResponse extends BaseResponse {

    private String[] mAccountIds;

    public String[] getAccountIds() { return mAccountIds; }

    public static GetFavoriteAccountIdsResponse fromJson(String json) {
        GetFavoriteAccountIdsResponse response = new GetFavoriteAccountIdsResponse();

        // Malformed JSON is swallowed and leaves getAccountIds() null. An empty array gives a
        // zero-length array.
        try { response.mAccountIds = getGson().fromJson(json, String[].class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
