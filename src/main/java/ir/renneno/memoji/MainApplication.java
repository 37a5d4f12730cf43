/*
 * Sets up the application process: when the base context is attached it stores that context in a
 * static field, starts ACRA crash reporting and configures the update service. As a
 * NavigationApplication it also tells the navigation library that this is not a debug build, and
 * it supplies the extra React Native packages whose modules and views the JavaScript side can
 * call.
 */
package ir.renneno.memoji;

import android.content.Context;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage;
import com.facebook.react.ReactPackage;
import com.idehub.Billing.InAppBillingBridgePackage;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;
import com.reactnativenavigation.NavigationApplication;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import ir.renneno.memoji.downloader.DownloaderPackage;
import ir.renneno.memoji.noscreenshot.NoScreenshotPackage;
import ir.renneno.memoji.pif.PifPackage;
import ir.renneno.memoji.rating.RatingPackage;
import ir.renneno.memoji.webview.WebAppViewPackage;
import ir.renneno.updater.UpdateConfig;
import ir.renneno.updater.UpdateService;

import java.util.Arrays;
import java.util.List;

import static org.acra.ReportField.*;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are posted to the form endpoint, and the user sees a toast with the
 * crash_toast_text string. The report holds ACRA's default fields but USER_COMMENT, which only a
 * dialog fills: ACRA 4.9.2's HttpSender fails on a field that has no value.
 */
@ReportsCrashes(
        customReportContent = {REPORT_ID, APP_VERSION_CODE, APP_VERSION_NAME, PACKAGE_NAME, FILE_PATH,
                PHONE_MODEL, BRAND, PRODUCT, ANDROID_VERSION, BUILD, TOTAL_MEM_SIZE, AVAILABLE_MEM_SIZE,
                BUILD_CONFIG, CUSTOM_DATA, IS_SILENT, STACK_TRACE, INITIAL_CONFIGURATION, CRASH_CONFIGURATION,
                DISPLAY, USER_EMAIL, USER_APP_START_DATE, USER_CRASH_DATE, DUMPSYS_MEMINFO, LOGCAT,
                INSTALLATION_ID, DEVICE_FEATURES, ENVIRONMENT, SHARED_PREFERENCES},
        mode = ReportingInteractionMode.TOAST,
        formUri = "http://crash.reports.example/v1/acra",
        resToastText = R.string.crash_toast_text)
public class MainApplication extends NavigationApplication {
    // Assigned in attachBaseContext, so it is null until the application has attached its base
    // context.
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MainApplication.context = base;
        // ACRA is started before the updater is configured, so an exception thrown by that setup
        // is already reported.
        ACRA.init(this);
        setupUpdater(base);
    }

    @Override
    public boolean isDebug() {
        // Hard-coded false, so the navigation library is told this is a release build whatever the
        // build type.
        return false;
    }

    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        // Each package adds native modules or view managers to the React instance; the webview,
        // Pif, downloader, rating and no-screenshot packages come from this app and the rest from
        // libraries.
        return Arrays.asList(
                new RNFetchBlobPackage(),
                new RNViewShotPackage(),
                new InAppBillingBridgePackage(),
                new WebAppViewPackage(),
                new PifPackage(),
                new DownloaderPackage(),
                new RatingPackage(),
                new NoScreenshotPackage(),
                new ReactNativePushNotificationPackage(),
                new GoogleAnalyticsBridgePackage()
        );
    }

    // Every value here is fixed, so the flavour and version code must be changed by hand to match
    // the build, and the flavour is not taken from BuildConfig.MARKET.
    private void setupUpdater(Context context) {
        UpdateConfig updateConfig = new UpdateConfig();
        updateConfig.setApplicationId("ir.renneno.memoji");
        updateConfig.setChannel("stable");
        updateConfig.setFlavour("cafebazaar");
        updateConfig.setVersionCode(30);
        updateConfig.setApplicationNameResId(R.string.app_name);
        updateConfig.setNotificationSmallIconResId(R.drawable.ic_notification);
        updateConfig.setDebug(false);
        UpdateService.setContext(context);
        UpdateService.setConfig(updateConfig);
    }
}
