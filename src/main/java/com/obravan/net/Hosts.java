package com.obravan.net;

/**
 * The game server's URLs, under the base URL from the SDK config file ("SERVER_URL").
 */
public class Hosts {

    public static String BASE_URL = "";

    public static String getValidateUrl() {
        return BASE_URL + "/account/validate";
    }

    public static String getRealnameCheckUrl() {
        return BASE_URL + "/account/realname";
    }

    public static String getReportUrl() {
        return BASE_URL + "/report";
    }
}
