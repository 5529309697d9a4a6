// Stand-in for AdMob's MobileAds: keeps the request configuration.
package com.google.android.gms.ads;

public final class MobileAds {
    private static RequestConfiguration configuration;

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        configuration = requestConfiguration;
    }

    public static RequestConfiguration getRequestConfiguration() { return configuration; }
}
