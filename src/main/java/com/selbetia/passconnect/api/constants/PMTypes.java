package com.selbetia.passconnect.api.constants;

/**
 * The PassMarket enumerations. Each constant has an integer id, which is how the API sends it; the
 * ids follow the order written here, NONE being 0.
 */
public final class PMTypes {

    private PMTypes() {
    }

    /** A PassMarket enumeration constant with its id. */
    public interface Identified {
        int getId();
    }

    /** The kind of a pass template and of the passes made from it. */
    public enum PassType implements Identified {
        NONE, LOYALTY, COUPON, REWARD, GIFT;

        @Override public int getId() { return ordinal(); }
        public static PassType getById(int id) { return byId(values(), id); }
    }

    /** Whether a pass was used. */
    public enum PassStatusType implements Identified {
        NONE, REDEEMED;

        @Override public int getId() { return ordinal(); }
        public static PassStatusType getById(int id) { return byId(values(), id); }
    }

    /** What a loyalty pass counts. */
    public enum PassTemplateLoyaltyTransactionType implements Identified {
        NONE, AMOUNT, POINTS, PUNCHES;

        @Override public int getId() { return ordinal(); }
        public static PassTemplateLoyaltyTransactionType getById(int id) { return byId(values(), id); }
    }

    /** The kind of loyalty programme of a template. */
    public enum PassLoyaltyType implements Identified {
        NONE;

        @Override public int getId() { return ordinal(); }
        public static PassLoyaltyType getById(int id) { return byId(values(), id); }
    }

    /** Where a pass field is shown. */
    public enum PassFieldTemplateType implements Identified {
        NONE, HEADER, BACK;

        @Override public int getId() { return ordinal(); }
        public static PassFieldTemplateType getById(int id) { return byId(values(), id); }
    }

    /** The piece of consumer profile an info entry holds. */
    public enum ConsumerInfoType implements Identified {
        NONE, FIRST_NAME, LAST_NAME, HOME_PHONE, CELL_PHONE, WORK_PHONE, ADDRESS_LINE_1, ADDRESS_LINE_2,
        CITY, STATE, POSTAL_CODE, COUNTRY, BIRTHDAY;

        @Override public int getId() { return ordinal(); }
        public static ConsumerInfoType getById(int id) { return byId(values(), id); }
    }

    /** The category of a transaction line item. */
    public enum LineItemCategoryType implements Identified {
        NONE;

        @Override public int getId() { return ordinal(); }
        public static LineItemCategoryType getById(int id) { return byId(values(), id); }
    }

    /** The sign-in provider of an account; NONE signs in with a password. */
    public enum ProviderType implements Identified {
        NONE, FACEBOOK;

        @Override public int getId() { return ordinal(); }
        public static ProviderType getById(int id) { return byId(values(), id); }
    }

    /** The PassMarket error code of a response. */
    public enum ErrorType implements Identified {
        NONE;

        @Override public int getId() { return ordinal(); }
        public static ErrorType getById(int id) { return byId(values(), id); }
    }

    /** The constant with the given id, or null for an id not listed. */
    private static <T> T byId(T[] values, int id) {
        return (id >= 0 && id < values.length) ? values[id] : null;
    }
}
