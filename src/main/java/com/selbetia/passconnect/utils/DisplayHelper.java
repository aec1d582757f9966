package com.selbetia.passconnect.utils;

import com.selbetia.passconnect.MainApp;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.tsc.passconnect.R;

/** Display names and icons for values the API gives as ids */
public final class DisplayHelper {

    private DisplayHelper() {
    }

    /** The name a person reads for a pass type, e.g. "Coupon" or "Loyalty Card" */
    public static String getPassTypeName(PMTypes.PassType passType) {
        int resId;
        if (passType == PMTypes.PassType.COUPON) {
            resId = R.string.pass_type_coupon;
        } else if (passType == PMTypes.PassType.LOYALTY) {
            resId = R.string.pass_type_loyalty;
        } else if (passType == PMTypes.PassType.REWARD) {
            resId = R.string.pass_type_reward;
        } else if (passType == PMTypes.PassType.GIFT) {
            resId = R.string.pass_type_gift;
        } else {
            resId = R.string.pass_type_pass;
        }
        return MainApp.getInstance().getString(resId);
    }

    /**
     * The icon of a top-level account category (ids as the PassMarket catalogue gives them), or 0
     * for none.
     */
    public static int getCategoryDrawable(int categoryId) {
        switch (categoryId) {
            case 1:
                return R.drawable.category_food;
            case 4:
                return R.drawable.category_shopping;
            default:
                return 0;
        }
    }
}
