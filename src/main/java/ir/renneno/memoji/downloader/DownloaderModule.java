/*
 * Exposes a React Native module named Downloader. Its download call wraps the URL, target path and
 * promise in a DownloadRunnable and runs it on AsyncTask's shared thread pool, so the JavaScript
 * call returns at once and several downloads can run in parallel.
 */
package ir.renneno.memoji.downloader;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

class DownloaderModule extends ReactContextBaseJavaModule {
  private static final String TAG = "Downloader";

  DownloaderModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return TAG;
  }

  @ReactMethod
  public void download(String url, String target, Promise promise) {
    DownloadRunnable runnable = new DownloadRunnable(url, target, promise);
    AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
  }
}
