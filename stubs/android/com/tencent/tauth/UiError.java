// Stand-in for the Tencent QQ SDK (not served by any package registry): only the members this app calls.
package com.tencent.tauth;

/** An error reported to an IUiListener. */
public class UiError {
    public final int errorCode;
    public final String errorMessage;
    public final String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String toString() {
        return "UiError{code=" + errorCode + ", message=" + errorMessage
                + ", detail=" + errorDetail + "}";
    }
}
