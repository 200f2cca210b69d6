package com.obravan.account;

/**
 * Result of the real-name check: code 1 verified, 2 verified and 18 or over, -3 pending or server
 * error, -1 skipped; age -1 when unknown.
 */
public interface RealNameSubmitCallback {

    void callback(int code, int age, String pi);
}
