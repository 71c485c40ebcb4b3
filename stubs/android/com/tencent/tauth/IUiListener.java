// Stand-in for the Tencent QQ SDK (not served by any package registry): only the members this app calls.
package com.tencent.tauth;

/** Receives the outcome of a QQ SDK request. */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
