/*
 * Turns a flat JSON array of account categories into a tree. Only categories without a parent id
 * reach the result, and every category gets an array of its direct children attached.
 */
package com.selbetia.passconnect.api;

import com.google.gson.JsonSyntaxException;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.toolkit.utils.iM3Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
final public class GetAccountCategoriesResponse extends BaseResponse {
    private PMAccountCategory[] mAccountCategories;

    public PMAccountCategory[] getAccountCategories() { return mAccountCategories; }


    public static GetAccountCategoriesResponse fromResultArrayJson(String json) {

        GetAccountCategoriesResponse response = new GetAccountCategoriesResponse();

        try {
            PMAccountCategory[] allCategories = getGson().fromJson(json, PMAccountCategory[].class);

            if (allCategories != null) {
                // Sorting first fixes the order of both the top-level list and each child list,
                // because both follow the array order. The ordering comes from PMAccountCategory
                // being Comparable.
                Arrays.sort(allCategories);
                List<PMAccountCategory> parentCategories = new ArrayList<>();

                for (PMAccountCategory parent : allCategories) {

                    // No parent id means top-level. Every other category is reachable only through
                    // its parent's subcategories.
                    if (parent.getParentId() == null) {
                        parentCategories.add(parent);
                    }

                    // Each category is matched against the whole array, so the work grows with the
                    // square of the count. A childless category still receives an empty array
                    // rather than null.
                    List<PMAccountCategory> subcategories = new ArrayList<>();
                    for (PMAccountCategory subcategory : allCategories) {

                        if ( subcategory.getParentId() != null &&
                             subcategory.getParentId().equals(parent.getId())) {

                            subcategories.add(subcategory);
                        }
                    }

                    PMAccountCategory[] subcategoryArray = new PMAccountCategory[ subcategories.size()];
                    parent.setSubcategories( subcategories.toArray(subcategoryArray) );
                }


                // Stays null when the JSON parses to null or is malformed. An empty JSON array
                // gives an empty result.
                response.mAccountCategories = new PMAccountCategory[ parentCategories.size() ];
                response.mAccountCategories = parentCategories.toArray(response.mAccountCategories);
            }

        } catch (JsonSyntaxException e) {
            // Parse failures are only logged at verbose level, and the response comes back without
            // categories.
            iM3Logger.verbose(e);
        }

        return response;
    }

}
