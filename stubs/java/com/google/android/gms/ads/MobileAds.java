/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK): the served
 * play-services-ads-lite has only overloads that make the app's initialize(context, null)
 * ambiguous. There is no ad host here, so initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
    }
}
