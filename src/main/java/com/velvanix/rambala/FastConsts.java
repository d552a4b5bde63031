/*
 * Shared keys and codes: preference keys for the stored account and the agreement flag, request
 * codes for startActivityForResult, the back-press window and the markers that the reader screen
 * replaces in agreement text.
 */
package com.velvanix.rambala;

public final class FastConsts
{

    public static final String PASSWORD    = "preferences_password";
    public static final String LOGIN       = "preferences_login";
    public static final int REQSIGNUP      = 2;
    /**
     * Milliseconds after a first back press during which a second press counts as a double press.
     */
    public static final int BACKPRESSDELAY = 2000;


    //Agreement-related
    public static final String AGT_ACCEPTED = "agreement_accepted";
    /**
     * This marker contains AGT_APP_NAME, so the reader must replace it before the shorter marker.
     */
    public static final String AGT_APP_NAME_UPPERCASE = "APP_NAME_UPPERCASE";
    public static final String AGT_APP_NAME = "APP_NAME";
    public static final String AGT_DATE_OLD = "APP_DATE";
    public static final String AGT_DATE_NEW = "8 February 2020";
    /**
     * The value under this extra is one of the two AGT_TYPE_ codes that follow.
     */
    public static final String AGT_TYPE = "agreement_type"; // int
    public static final int AGT_TYPE_TERMS_OF_USE = 0;
    public static final int AGT_TYPE_PRIVACY_POLICY = 1;
    public static final int AGT_REQUEST_CODE = 5;


}
