/*
 * Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener (Google
 * Mobile Ads SDK), the parameter type of the MobileAds.initialize stand-in. The app passes null
 * and implements none, so it declares no members.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
}
