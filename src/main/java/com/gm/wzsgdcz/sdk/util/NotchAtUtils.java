package com.gm.wzsgdcz.sdk.util;

import android.content.Context;

/** Notch screens of the vendors whose APIs tell of them; false where the vendor's API is absent. */
public class NotchAtUtils {

    /** An int system property, such as ro.miui.notch (1 on a MIUI notch screen); 0 where absent. */
    public static int getInt(String key, Context context) {
        try {
            return (Integer) context.getClassLoader().loadClass("android.os.SystemProperties")
                    .getMethod("getInt", String.class, int.class).invoke(null, key, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean hasNotchAtHuawei(Context context) {
        try {
            return (Boolean) context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil").getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasNotchAtOPPO(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public static boolean hasNotchAtVivo(Context context) {
        try {
            return (Boolean) context.getClassLoader().loadClass("android.util.FtFeature").getMethod("isFeatureSupport", int.class).invoke(null, 0x20);
        } catch (Exception e) {
            return false;
        }
    }
}
