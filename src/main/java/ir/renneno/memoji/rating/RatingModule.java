/*
 * Exposes a React Native method, registered under the name Rating, that opens a store page where
 * the user can rate the app. It picks the store from the build's MARKET flag and whether that
 * store's app is installed, and otherwise falls back to a generic market link. It shows a short
 * toast when no activity can handle the chosen intent.
 */
package ir.renneno.memoji.rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import ir.renneno.memoji.BuildConfig;
import ir.renneno.memoji.Market;

public class RatingModule extends ReactContextBaseJavaModule {

    private static final String TAG = "Rating";

    private static final String PACKAGE_NAME_CAFE_BAZAAR = "com.farsitel.bazaar";
    private static final String PACKAGE_NAME_MYKET = "ir.mservices.market";

    public RatingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Treats the package as installed when getPackageInfo finds it; NameNotFoundException and any
     * other Throwable both yield false.
     */
    private static boolean appInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Intent getCafeBazaarCommentIntent() {
        return new Intent(Intent.ACTION_EDIT,
                Uri.parse("http://cafebazaar.ir/app/ir.renneno.memoji/?l=fa"));
    }

    private static Intent getMyketCommentIntent() {
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse("myket://comment/#Intent;scheme=comment;package=ir.renneno.memoji;end"));
    }

    /**
     * Does nothing when no activity is in the foreground, because startActivity needs one. Each
     * store-specific branch needs both a matching build flag and that store's package on the
     * device. For example, a build for one store running where that store's app is absent drops to
     * the market details intent.
     */
    @ReactMethod
    public void rate() {
        Activity ctx = getCurrentActivity();
        if (ctx == null) return;

        try {
            if (BuildConfig.MARKET == Market.CAFEBAZAAR && appInstalled(ctx, PACKAGE_NAME_CAFE_BAZAAR)) {
                ctx.startActivity(getCafeBazaarCommentIntent());
            } else if (BuildConfig.MARKET == Market.MYKET && appInstalled(ctx, PACKAGE_NAME_MYKET)) {
                ctx.startActivity(getMyketCommentIntent());
            } else {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=ir.renneno.memoji")));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, "مرسی که به میموجی علاقه دارید :)", Toast.LENGTH_SHORT).show();
        }
    }

}
