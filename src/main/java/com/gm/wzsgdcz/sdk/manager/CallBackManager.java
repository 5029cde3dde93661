package com.gm.wzsgdcz.sdk.manager;

import com.gm88.gmutils.SDKLog;

public class CallBackManager {

    /** The SDK's pay result: 200 with the payload, 202 pay failed. Nothing registers a receiver, so it is logged. */
    public static void makeCallBack(int code, String msg) {
        SDKLog.d("CallBackManager", code + " " + msg);
    }
}
