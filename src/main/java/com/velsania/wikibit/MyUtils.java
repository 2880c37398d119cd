package com.velsania.wikibit;

public class MyUtils {
    public static String fcmToken;
    public static String huaweiToken;

    /**
     * The "google" build flavour pushes through FCM; the others take the other channel path.
     */
    public static boolean isGoogleChannel() {
        return "google".equals(BuildConfig.FLAVOR);
    }
}
