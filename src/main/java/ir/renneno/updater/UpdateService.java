/*
 * Asks a remote server for a newer build of the host application, downloads the archive into the
 * cache directory, verifies it and offers it for installation through a notification. Callers must
 * first pass a Context and an UpdateConfig to the static setters, because onCreate and every
 * action read them. Action.start sends an intent back to this service, and onHandleIntent runs the
 * matching step on the IntentService worker thread, one intent at a time. State between runs lives
 * in the update.apk cache file and the updater preferences, which hold the last check time and the
 * update description.
 */
package ir.renneno.updater;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import ir.renneno.updater.utilities.IO;
import ir.renneno.updater.utilities.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UpdateService extends IntentService
{
    /**
     * Receives, on the main thread, whether a newer archive is stored locally; it can report false
     * while a download is in progress and true once the new file validates.
     */
    public interface UpdateAvailabilityListener
    {
        void onLocalUpdateAvailable(final boolean available);
    }

    /**
     * Each constant's name is used as the intent action and turned back into the constant by
     * Action.valueOf in onHandleIntent, so names and handled cases must stay in step.
     */
    public enum Action {
        CHECK_FOR_UPDATE,
        NOTIFY_UPDATE_AVAILABILITY,
        APPLY_UPDATE;

        /**
         * Builds an explicit intent for UpdateService with no data; it uses the static context, so
         * setContext must already have been called.
         */
        Intent createIntent()
        {
            return new Intent(toString(),null,context,UpdateService.class);
        }

        public void start()
        {
            context.startService(createIntent());
        }
    }

    /**
     * Epoch milliseconds of the last check that needed no retry; a missing value reads as 0, so
     * the first check always runs.
     */
    private   static final String                PREF_LAST_SUCCESSFUL_CHECK = "last_successful_check";
    /**
     * Holds the description of the stored update and is removed together with the archive.
     */
    private   static final String                PREF_FEATURES = "features";
    private   static final String                LOG_TAG = "UpdateService";
    private   static final String                UPDATE_HOST = "update-server.example";
    /**
     * Set from outside and used instead of the service's own context for preferences, the cache
     * directory, intents and notifications.
     */
    private   static Context                     context;
    private   static UpdateConfig                updateConfig;
    private   static UpdateAvailabilityListener  updateAvailabilityListener;

    private   ConnectivityManager                connectivityManager;
    private   Handler                            handler;
    private   OkHttpClient                       httpClient;
    private   NotificationManager                notificationManager;
    /**
     * Created in onCreate, acquired only for checks over Wi-Fi and released after each intent and
     * in onDestroy.
     */
    private   volatile WifiManager.WifiLock      wifiLock;

    public UpdateService()
    {
        super("updater");

        // If the process dies while an intent is being handled, the system restarts the service
        // and delivers that intent again, so an interrupted check or download is retried.
        setIntentRedelivery(true);
    }

    public static void setConfig(UpdateConfig config)
    {
        updateConfig = config;
    }

    public static void setContext(Context context)
    {
        UpdateService.context = context;
    }

    public static void setUpdateAvailabilityListener(UpdateAvailabilityListener listener)
    {
        updateAvailabilityListener = listener;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Reads updateConfig, so setConfig must come before the service first starts.
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"onCreate");

        handler             = new Handler(getMainLooper());
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Full high performance mode keeps the Wi-Fi radio at full speed while the lock is held.
        wifiLock            = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"updater");

        createOkHttpClient();
    }

    private void tryAcquireWifiLock()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"tryAcquireWifiLock");

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Only a connected Wi-Fi network leads to an acquire; on mobile data or with no network
        // the check runs without a lock.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        {
            wifiLock.acquire();

            if (updateConfig.isDebug())
                Log.d(LOG_TAG,"tryAcquireWifiLock: wifi lock acquired");
        }
    }

    private void tryReleaseWifiLock()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"tryReleaseWifiLock");

        // The isHeld guard lets this run from both the finally block and onDestroy without
        // releasing a lock that was never taken.
        if (wifiLock.isHeld())
        {
            wifiLock.release();

            if (updateConfig.isDebug())
                Log.d(LOG_TAG,"tryReleaseWifiLock: wifi lock released");
        }
    }

    @Override
    public void onDestroy()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"onDestroy");

        tryReleaseWifiLock();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,String.format("onHandleIntent: intent=%s",intent));

        String action = intent.getAction();

        try
        {
            // valueOf throws for a null or unknown action; the catch below logs that like any
            // other failure, so a bad intent does not crash the service.
            switch (Action.valueOf(action))
            {
                case CHECK_FOR_UPDATE:
                    // Only the check step uses the network, so only it takes the Wi-Fi lock.
                    tryAcquireWifiLock();

                    checkForUpdate();

                    break;

                case NOTIFY_UPDATE_AVAILABILITY:
                    notifyUpdateAvailability();

                    break;

                case APPLY_UPDATE:
                    applyUpdate();

                    break;
            }
        }
        catch (Throwable th)
        {
            // A failure while loading the reply or downloading lands here before the last check
            // time is updated, so the next CHECK_FOR_UPDATE tries again without waiting.
            Log.e(LOG_TAG,String.format("onHandleIntent: failed to handle intent with action %s",action),th);
        }
        finally
        {
            // Runs after every action, so a lock never outlives the intent that took it.
            tryReleaseWifiLock();
        }
    }

    private void checkForUpdate() throws Exception
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"checkForUpdate");

        // at least 19 hours between successful checks
        if (getLastSuccessfulCheck() + 19 * 60 * 60 * 1000L > System.currentTimeMillis())
        {
            // The interval is 19 * 60 * 60 * 1000 = 68,400,000 ms; with a last check at 10:00, any
            // trigger before 05:00 the next day is skipped.
            if (updateConfig.isDebug())
                Log.d(LOG_TAG, "checkForUpdate: it is still soon to check for update");
        }
        else
        {
            UpdateInfo updateInfo = loadUpdateInfo();

            // With no remote update, the check is recorded and availability reported, which also
            // deletes any stored archive that no longer passes the version test.
            if (!updateInfo.isUpdateAvailable())
            {
                updateLastSuccessfulCheck();
                notifyUpdateAvailability();

                if (updateConfig.isDebug())
                    Log.d(LOG_TAG,"checkForUpdate: there is no remote update available");
            }
            else if (validateLocalUpdate(updateInfo))
            {
                // The stored archive already matches the server's hash and is a newer build of
                // this package, so nothing is downloaded.
                updateLastSuccessfulCheck();
                notifyUpdateAvailability();

                if (updateConfig.isDebug())
                    Log.d(LOG_TAG,"checkForUpdate: local update file is already available");
            }
            else
            {
                // The old archive and description are cleared first and false is reported, so
                // listeners stop offering a stale update while the new one downloads.
                deleteLocalUpdate();
                notifyUpdateAvailability();
                downloadLocalUpdateFile(updateInfo.getFile());
                // The description is saved before validation; if validation fails,
                // deleteLocalUpdate removes it again.
                saveLocalUpdate(updateInfo);

                // A mismatch deletes the new file and leaves the check time unchanged, so the next
                // trigger downloads again.
                if (validateLocalUpdate(updateInfo))
                {
                    if (updateConfig.isDebug())
                        Log.d(LOG_TAG, "checkForUpdate: local update file downloaded successfully");

                    updateLastSuccessfulCheck();
                    showUpdateNotification(updateInfo);
                }
                else
                {
                    if (updateConfig.isDebug())
                        Log.d(LOG_TAG, "checkForUpdate: local update file md5 hash didn't match");

                    deleteLocalUpdate();
                }

                // Reports the final state: true only if the fresh archive survived validation.
                notifyUpdateAvailability();
            }
        }
    }

    private boolean validateLocalUpdate(final UpdateInfo updateInfo)
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"validateLocalUpdate");

        // The hash is tested first and the version test, which parses the archive, runs only if
        // the hash matches.
        return(validateLocalUpdateHash(updateInfo) && validateLocalUpdateVersion());
    }

    private boolean validateLocalUpdateHash(final UpdateInfo updateInfo)
    {
        // String.equals is case-sensitive, so the server's hash and the one MD5.calculateMD5
        // computes must use the same letter case.
        return(updateInfo.getMd5().equals(MD5.calculateMD5(getLocalUpdateFile())));
    }

    private void showUpdateNotification(final UpdateInfo updateInfo)
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"showUpdateNotification");

        Intent               contentIntent        = Action.APPLY_UPDATE.createIntent();
        // Tapping the notification starts this service with APPLY_UPDATE; with request code 0 and
        // no flags, an existing matching PendingIntent is returned unchanged.
        PendingIntent        contentPendingIntent = PendingIntent.getService(context,0,contentIntent,0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(updateConfig.getNotificationSmallIconResId());
        // notification_title is a format string that takes the application name as its argument.
        builder.setContentTitle(String.format(getString(R.string.notification_title),getString(updateConfig.getApplicationNameResId())));
        builder.setContentText(getString(R.string.notification_text));

        if (updateInfo.getDescription() != null)
        {
            android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();

            bigTextStyle.bigText(updateInfo.getDescription());
            builder.setStyle(bigTextStyle);
        }

        builder.setContentIntent(contentPendingIntent);
        builder.setAutoCancel(true);

        Notification updateNotification = builder.build();

        // Tag and id are fixed, so a later update notification replaces the earlier one instead of
        // stacking.
        notificationManager.notify("updater",0,updateNotification);
    }

    private long getLastSuccessfulCheck()
    {
        return(getSharedPreferences().getLong(PREF_LAST_SUCCESSFUL_CHECK,0));
    }

    private void updateLastSuccessfulCheck()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"updateLastSuccessfulCheck");

        // apply writes to disk asynchronously, while later reads in this process see the new value
        // at once.
        getSharedPreferences().edit().putLong(PREF_LAST_SUCCESSFUL_CHECK, System.currentTimeMillis()).apply();
    }

    private void saveLocalUpdate(final UpdateInfo updateInfo)
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"saveLocalUpdate");

        getSharedPreferences().edit().putString(PREF_FEATURES,updateInfo.getDescription()).apply();
    }

    private void downloadLocalUpdateFile(final String url) throws Exception
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,String.format("downloadLocalUpdateFile: url=%s",url));

        Request      request  = new Request.Builder().url(url).get().build();
        Response     response = httpClient.newCall(request).execute();
        InputStream  is       = response.body().byteStream();
        // FileOutputStream truncates an existing update.apk, so leftovers of an earlier download
        // are overwritten.
        OutputStream os       = new FileOutputStream(getLocalUpdateFile());

        IO.pipe(is,os);

        // the package installer runs in its own process and must be able to read the file
        if (!getLocalUpdateFile().setReadable(true,false))
            Log.e(LOG_TAG,"Could not make local update file readable");
    }

    private UpdateInfo loadUpdateInfo() throws Exception
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"loadUpdateInfo");

        // The query carries name, channel, flavour and version; for version code 12 the last
        // parameter is version=12.
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(UPDATE_HOST)
                .addPathSegment("update")
                .addQueryParameter("name",updateConfig.getApplicationId())
                .addQueryParameter("channel",updateConfig.getChannel())
                .addQueryParameter("flavour",updateConfig.getFlavour())
                .addQueryParameter("version",String.valueOf(updateConfig.getVersionCode()))
                .build();

        if (updateConfig.isDebug())
            Log.d(LOG_TAG,String.format("loadUpdateInfo: from %s",httpUrl.toString()));

        Request      request  = new Request.Builder().url(httpUrl).build();
        Response     response = httpClient.newCall(request).execute();
        String       text     = response.body().string();
        JSONObject   json     = new JSONObject(text);
        // update_available is required and getBoolean throws when it is missing; the other keys
        // use optString, which yields an empty string when absent.
        boolean      updateAvailable = json.getBoolean("update_available");
        String       file            = json.optString("file");
        String       md5             = json.optString("md5");
        String       description     = json.optString("description");

        return(new UpdateInfo(updateAvailable,file,md5,description));
    }

    public void createOkHttpClient()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Each of connect, read and write may take up to one minute before the call fails.
        builder.connectTimeout(1,TimeUnit.MINUTES);
        builder.readTimeout(1,TimeUnit.MINUTES);
        builder.writeTimeout(1,TimeUnit.MINUTES);
        // With no HTTP cache, every check reaches the server.
        builder.cache(null);

        httpClient = builder.build();
    }

    private void notifyUpdateAvailability()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"notifyUpdateAvailability");

        // The value is computed on the worker thread, and isLocalUpdateAvailable may delete an
        // archive that fails the version test.
        notifyUpdateAvailability(isLocalUpdateAvailable());
    }

    private void notifyUpdateAvailability(final boolean localUpdateAvailable)
    {
        if (updateAvailabilityListener != null)
        {
            // The boolean is captured now and the listener is called later on the main looper, so
            // it may touch UI.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateAvailabilityListener.onLocalUpdateAvailable(localUpdateAvailable);
                }
            });
        }
    }

    public void applyUpdate()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG, "applyUpdate");

        // Only the version test runs here, not the hash; an archive that fails it is deleted and
        // nothing is launched.
        if (isLocalUpdateAvailable())
        {
            if (updateConfig.isDebug())
                Log.d(LOG_TAG,"applyUpdate: local update is available and is going to be applied");

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // The installer receives a file URI to the cache archive, which it can read because
            // downloadLocalUpdateFile made it readable by everyone.
            intent.setDataAndType(getLocalUpdateUri(), "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity starts from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
        else
        {
            if (updateConfig.isDebug())
                Log.d(LOG_TAG,"applyUpdate: local update was not available");
        }
    }

    SharedPreferences getSharedPreferences()
    {
        // All state checkForUpdate relies on lives in this one private preferences file.
        return (context.getSharedPreferences("updater", MODE_PRIVATE));
    }

    private boolean validateLocalUpdateVersion()
    {
        boolean result = false;

        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"validateLocalUpdateVersion");

        if (getLocalUpdateFile().exists())
        {
            PackageManager packageManager = getPackageManager();
            // getPackageArchiveInfo parses the file without installing it and returns null when it
            // is not a readable package.
            PackageInfo    packageInfo    = packageManager.getPackageArchiveInfo(getLocalUpdateFile().getPath(), 0);

            if (packageInfo == null)
            {
                if (updateConfig.isDebug())
                    Log.d(LOG_TAG,"validateLocalUpdateVersion: could not retrieve local update package info");
            }
            else
            {
                int    versionCode   = packageInfo.versionCode;
                String applicationId = packageInfo.applicationInfo.packageName;

                // Running version 12 accepts an archive with 13 but rejects 12 or 11, and rejects
                // any other package name.
                if (updateConfig.getVersionCode() < versionCode && updateConfig.getApplicationId().equals(applicationId))
                    result = true;
                else if (updateConfig.isDebug())
                    Log.d(LOG_TAG,"validateLocalUpdateVersion: local update file was not an update");
            }
        }

        return(result);
    }

    private boolean isLocalUpdateAvailable()
    {
        boolean result = validateLocalUpdateVersion();

        // A stored archive that is not a newer build of this app is removed here along with its
        // description.
        if (!result)
            deleteLocalUpdate();

        return(result);
    }

    private Uri getLocalUpdateUri()
    {
        return(Uri.fromFile(getLocalUpdateFile()));
    }

    private void deleteLocalUpdate()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"deleteLocalUpdate");

        deleteLocalUpdatePreferences();
        deleteLocalUpdateFile();
    }

    private void deleteLocalUpdateFile()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"deleteLocalUpdateFile");

        File localUpdateFile = getLocalUpdateFile();

        // A missing file is accepted silently; only a failed delete of an existing file is logged.
        if (localUpdateFile.exists() && !localUpdateFile.delete())
            Log.e(LOG_TAG,"Could not remove local update file");
    }

    private File getLocalUpdateFile()
    {
        // The name is fixed, so at most one update is stored and each download replaces it.
        return(new File(context.getCacheDir(),"update.apk"));
    }

    private void deleteLocalUpdatePreferences()
    {
        if (updateConfig.isDebug())
            Log.d(LOG_TAG,"deleteLocalUpdatePreferences");

        getSharedPreferences().edit().remove(PREF_FEATURES).apply();
    }
}
