/*
 * Immutable value for one lead's fields, all set in the constructor and read only through getters.
 * No field is checked or given a default, so a null reference, such as the null deep link the
 * tests pass, reaches callers unchanged.
 */
package com.galtenex.lmsapp.modules.callerinfo;

/**
 * The lead that the JS app found for a call's number, as NativeBridge.setCallerInfo hands it to the
 * shared call detector.
 */
public class CallerInfo {
    private final int id;
    private final String enquiryId;
    private final String name;
    private final String carModel;
    private final String followUpStr;
    /**
     * A primitive, so unlike the other non-id fields it can never be null.
     */
    private final boolean favorite;
    /**
     * Null when the lead has no link, as in both the example and the tests.
     */
    private final String deepLink;

    public CallerInfo(int id, String enquiryId, String name, String carModel, String followUpStr,
                      boolean favorite, String deepLink) {
        this.id = id;
        this.enquiryId = enquiryId;
        this.name = name;
        this.carModel = carModel;
        this.followUpStr = followUpStr;
        this.favorite = favorite;
        this.deepLink = deepLink;
    }

    public int getId() {
        return id;
    }

    public String getEnquiryId() {
        return enquiryId;
    }

    public String getName() {
        return name;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getFollowUpStr() {
        return followUpStr;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
