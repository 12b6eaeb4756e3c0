/*
 * HTTP status code constants in two naming groups. 200, 304 and 404 each appear under two names
 * with the same value, so either name compares equal to a response code.
 */
package com.melvilix.android.BSTS.driver.utils;

public class SchoolAppConstants {
    public final static int STATUS_CODE_OK = 200;
    public final static int NOT_MODIFIED = 304;
    public final static int NOT_FOUND_ERROR = 404;

    public static final int sCode_OK = 200;
    public static final int sCode_unauthorized = 401;
    public static final int sCode_forbidden = 403;
    public static final int sCode_not_found = 404;
    public static final int sCode_time_error = 405;
    public static final int sCode_server_error = 500;

    public static final int sCode_not_modified = 304;

}
