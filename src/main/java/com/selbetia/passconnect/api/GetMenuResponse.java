/*
 * Parses a menu reply directly into this class. The reply holds the menus, whether attribution is
 * required, and the attribution image URL.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMMenu;

@SuppressWarnings("unused")
final public class GetMenuResponse extends BaseResponse {

    private boolean mRequiresAttribution;
    private String mAttributionImageUrl;

    private PMMenu[] mMenus;

    public boolean requiresAttribution() { return mRequiresAttribution; }
    public String getAttributionImageUrl() { return mAttributionImageUrl; }
    public PMMenu[] getMenus() { return mMenus; }

    /**
     * Never returns null. Malformed or empty input gives a response with no menus, a null image
     * URL and requiresAttribution() false.
     */
    public static GetMenuResponse fromJson(String json) {
        try {
            GetMenuResponse response = getGson().fromJson(json, GetMenuResponse.class);
            if (response != null) {
                return response;
            }

        } catch (JsonSyntaxException ignored) { }

        return new GetMenuResponse();
    }
}
