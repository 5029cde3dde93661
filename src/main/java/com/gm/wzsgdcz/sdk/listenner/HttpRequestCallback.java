/*
 * Receives a server answer on the main thread. Subclasses must handle success, while failure only
 * logs unless overridden.
 */
package com.gm.wzsgdcz.sdk.listenner;

import com.gm88.gmutils.SDKLog;

public abstract class HttpRequestCallback {

    public abstract void onSuccess(String t);

    public void onFail(String t) {
        SDKLog.e("HttpRequestCallback", "onFail " + t);
    }
}
