/*
 * Holds one page of pass template search results with paging numbers, a bounding box given by two
 * corners, and an expanded-search flag. It is built either from a full search reply object or from
 * a bare JSON array of templates.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;

@SuppressWarnings("unused")
public final class PMSearchPassTemplateResponse extends BaseResponse {

    private int mPage;
    private int mTotalResultCount;

    private double mTopLeftLatitude;
    private double mTopLeftLongitude;
    private double mBottomRightLatitude;
    private double mBottomRightLongitude;

    private PMSearchPassTemplate[] mResults;

    private boolean mIsExpandedSearch;


    /**
     * Page and total are 0 unless the full reply object supplied them.
     */
    public int getPage() { return mPage; }
    public int getTotalResultCount() { return mTotalResultCount; }

    public double getTopLeftLatitude() { return mTopLeftLatitude; }
    public double getTopLeftLongitude() { return mTopLeftLongitude; }
    public double getBottomRightLatitude() { return mBottomRightLatitude; }
    public double getBottomRightLongitude() { return mBottomRightLongitude; }
    public PMSearchPassTemplate[] getResults() { return mResults; }

    public boolean isExpandedSearch() { return mIsExpandedSearch; }


    /**
     * Never returns null. Malformed or empty input gives zero counts, zero corners and null
     * results.
     */
    public static PMSearchPassTemplateResponse fromJson(String json) {
        try {
            PMSearchPassTemplateResponse response = getGson().fromJson(json, PMSearchPassTemplateResponse.class);
            if (response != null) {
                return response;
            }

        } catch (JsonSyntaxException ignored) { }

        return new PMSearchPassTemplateResponse();
    }

    /**
     * A bare array fills only the results. For example, two templates give getResults().length of
     * 2 but getTotalResultCount() of 0. A syntax error leaves the results null.
     */
    public static PMSearchPassTemplateResponse fromResultArrayJson(String json) {
        PMSearchPassTemplateResponse response = new PMSearchPassTemplateResponse();

        try { response.mResults = getGson().fromJson(json, PMSearchPassTemplate[].class); } catch(JsonSyntaxException ignored){ }

        return response;
    }
}
