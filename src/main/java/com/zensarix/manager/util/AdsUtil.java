/*
 * Holds the app-wide purchase flag and one shared billing processor. validatePurchase creates the
 * processor on first use, asks it whether one fixed product is owned and stores the answer in
 * isPurchased. The processor's purchase callback also sets the flag, schedules the splash screen
 * to start shortly afterwards and ends the process. initMobileAds starts the ads SDK with no
 * completion listener.
 */
package com.zensarix.manager.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.google.android.gms.ads.MobileAds;
import com.zensarix.manager.activity.SplashActivity;

public class AdsUtil {
    /**
     * Static and public: other code reads it, while validatePurchase and the purchase callback
     * write it.
     */
    public static boolean isPurchased=false;
    /**
     * Shared by every call; initBp builds a new processor only while this is null.
     */
    private static BillingProcessor bp;

    public static void initMobileAds(Context context){
        MobileAds.initialize(context,null);
    }

    public static void onShowAds(Context context){
    }


    public static void validatePurchase(Context context){

        if(bp==null){
            bp=initBp(context);
        }

        // Every call overwrites the flag with this lookup, so a false answer clears a value that
        // was set earlier.
        if(bp.isPurchased("123456789abc")){
            isPurchased=true;
        }else{
            isPurchased=false;
        }

        if(bp!=null){
            bp.release();
        }

    }

    public static BillingProcessor initBp(final Context context){
        if(bp==null) {
            bp = new BillingProcessor(context, "YOUR_BASE64_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
                @Override
                public void onProductPurchased(String productId, PurchaseInfo details) {
                    isPurchased=true;
                    // Restart the app so the purchase takes effect
                    Intent mStartActivity = new Intent(context, SplashActivity.class);
                    // Fixed request code; FLAG_CANCEL_CURRENT replaces any pending intent already
                    // registered under it.
                    int mPendingIntentId = 123456;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,    mStartActivity,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
                    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                    // The alarm fires 100 ms later on wall-clock time. System.exit then ends this
                    // process, so the splash screen opens in a fresh one.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    System.exit(0);
                }

                @Override
                public void onPurchaseHistoryRestored() {
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {

                }

                @Override
                public void onBillingInitialized() {
                }
            });
        }

        return bp;
    }

}
