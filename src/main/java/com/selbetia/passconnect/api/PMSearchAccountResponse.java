/*
 * Holds one page of account search results with paging numbers, a bounding box given by its
 * top-left and bottom-right corners, and an expanded-search flag. It can be built three ways: from
 * a full search reply object, from a bare JSON array of accounts, or around a single account.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMAccount;

/**
 * Contains an array of {@code PMAccount}s appearing in search responses
 */
@SuppressWarnings("unused")
public final class PMSearchAccountResponse extends BaseResponse {

    private int mPage;
    private int mTotalResultCount;

    /**
     * The corners are taken from the JSON as they are; each is 0.0 when absent.
     */
    private double mTopLeftLatitude;
    private double mTopLeftLongitude;
    private double mBottomRightLatitude;
    private double mBottomRightLongitude;

    private PMAccount[] mResults;

    private boolean mIsExpandedSearch;


    /**
     * Gson and both fallbacks use this constructor, which leaves every number at 0 and the results
     * null.
     */
    public PMSearchAccountResponse() { }
    /**
     * Create search response containing one account
     * @param account The single result of this response
     */
    public PMSearchAccountResponse(PMAccount account) {
        // A single-account response reports page 1 with a total of 1. Its corners stay 0.0 and the
        // expanded flag stays false.
        mPage = 1;
        mTotalResultCount = 1;
        mResults = new PMAccount[] {account};
    }

    public int getPage() { return mPage; }
    public int getTotalResultCount() { return mTotalResultCount; }

    public double getTopLeftLatitude() { return mTopLeftLatitude; }
    public double getTopLeftLongitude() { return mTopLeftLongitude; }
    public double getBottomRightLatitude() { return mBottomRightLatitude; }
    public double getBottomRightLongitude() { return mBottomRightLongitude; }
    public PMAccount[] getResults() { return mResults; }

    public boolean isExpandedSearch() { return mIsExpandedSearch; }


    /**
     * Never returns null. Malformed or empty input gives page 0, a total of 0 and null results.
     */
    public static PMSearchAccountResponse fromJson(String json) {
        try {
            PMSearchAccountResponse response = getGson().fromJson(json, PMSearchAccountResponse.class);
            if (response != null) {
                return response;
            }

        } catch (JsonSyntaxException ignored) { }

        return new PMSearchAccountResponse();
    }

    /**
     * A bare array sets only the results. For example, an array of 3 accounts still reports page 0
     * and a total of 0, so counts must come from getResults().length. A syntax error leaves the
     * results null.
     */
    public static PMSearchAccountResponse fromResultArrayJson(String json) {
        PMSearchAccountResponse response = new PMSearchAccountResponse();

        try { response.mResults = getGson().fromJson(json, PMAccount[].class); } catch(JsonSyntaxException ignored){ }

        return response;
    }
}
