/*
 * Wraps the favorite accounts read from a bare JSON array of account objects.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMAccount;

final class GetFavoriteAccountsResponse extends BaseResponse {

    private PMAccount[] mAccounts;

    public PMAccount[] getAccounts() { return mAccounts; }

    public static GetFavoriteAccountsResponse fromJson(String json) {
        GetFavoriteAccountsResponse response = new GetFavoriteAccountsResponse();

        // Malformed JSON is swallowed, leaving getAccounts() null while a response is still
        // returned.
        try { response.mAccounts = getGson().fromJson(json, PMAccount[].class); } catch(JsonSyntaxException e){ }

        return response;
    }
}
