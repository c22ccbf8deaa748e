// Stand-in for the Samsung IAP SDK error value object, which no package registry serves.
package com.sec.android.iap.lib.vo;

/**
 * Outcome of a store call: error code 0 means success.
 */
public class ErrorVo {

    private final int mErrorCode;
    private final String mErrorString;

    public ErrorVo(int errorCode, String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }
}
