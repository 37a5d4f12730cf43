package ir.renneno.memoji.downloader;

import com.facebook.react.bridge.Promise;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Saves the URL's body to the target file, then resolves the promise with the target path. Any
 * failure (no connection, an HTTP error, an unwritable target) rejects it.
 */
class DownloadRunnable implements Runnable {
  /**
   * One client serves every download, so they share OkHttp's connection pool and threads.
   */
  private static final OkHttpClient client = new OkHttpClient();
  private final String url;
  private final String target;
  private final Promise promise;

  DownloadRunnable(String url, String target, Promise promise) {
    this.url = url;
    this.target = target;
    this.promise = promise;
  }

  @Override
  public void run() {
    try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
      // Without this check an error page would be written to target as if it were the file. The
      // exception goes to the reject below.
      if (!response.isSuccessful()) {
        throw new IOException(String.format("HTTP %d for %s", response.code(), url));
      }
      // If the parent directory is missing, this throws and the promise is rejected.
      try (BufferedSink sink = Okio.buffer(Okio.sink(new File(target)))) {
        sink.writeAll(response.body().source());
      }
      // Resolves only after the sink is closed, when the whole body is on disk.
      promise.resolve(target);
    } catch (Exception e) {
      promise.reject(e);
    }
  }
}
