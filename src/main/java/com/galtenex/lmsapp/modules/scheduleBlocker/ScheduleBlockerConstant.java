/*
 * Intent action and extra keys shared by the module, the snooze receiver and the blocker service,
 * so each side reads and writes the same names.
 */
package com.galtenex.lmsapp.modules.scheduleBlocker;

public class ScheduleBlockerConstant {

    /**
     * The only action the snooze receiver responds to.
     */
    public static final String SNOOZED_BROADCAST = "snoozed_broadcast";

    /**
     * Read with a default of 1 and incremented on each re-arm.
     */
    public static final String SNOOZED_COUNT = "snoozed_count";

    public static final String NAME = "name";

    public static final String CITY_NAME = "city";

    public static final String MODEL_NAME = "model";

    public static final String PHONE_NUMBER = "phone_number";

    public static final String LANGUAGE_CODE = "langCode";

    public static final String DEEP_LINK = "deepLink";

    public static final String ID = "id";

    public static final String ENQUIRY_ID = "enquiry_id";

    /**
     * Holds the code the module derives from the clock; it travels in the extras so the receiver
     * can pass the same code on each re-arm.
     */
    public static final String UNIQUE_CODE_FOR_BROADCAST = "uniqueCodeForBroadcast";
}
