/*
 * Holds the preference file name and server endpoints; the endpoint strings are concatenated from
 * BASE_URL once, when the class is initialized.
 */
package com.weldeVio.Baseclass;

public class StaticUtils {
    public static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;

    public static String sharedprefname = "RithimPref";
     public static String BASE_URL = "http://www.freight-tracking.example/Api/";
    public static String GETDOCKETDETAILS_API = BASE_URL + "LogisticMobApi/";
    public static String VALIDATE_API = BASE_URL+"LogisticMobApi/ValidateMobileNumber?mobileNumber=";
    public static String UPLOADIMAGE_API = BASE_URL + "LogisticMobApi/UploadDocketImage";

}
