/*
 * Runs the device image chooser and turns the picked image into a compressed JPEG data URI.
 * openChooserForBrowser keeps one pending ValueCallback, builds a chooser that combines camera
 * capture with gallery picking, and starts it for result. onActivityResult then hands the chosen
 * URI, or the camera output URI, to that callback and clears it. openChooserForJs wraps an
 * ImageChooserCallback in such a ValueCallback that stores the URI. callCallbackIfPossible then
 * decodes it through Fresco and reports progress, data or failure. WebAppView reaches the module
 * through the static instance set by createInstance.
 */
package ir.renneno.memoji.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.ValueCallback;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.internal.ByteStreams;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WebAppViewModule extends ReactContextBaseJavaModule implements ActivityEventListener, LifecycleEventListener {

    public static final String REACT_CLASS = "WebAppViewModule";

    /**
     * Request code that ties onActivityResult back to the chooser started here.
     */
    private static final int REQUEST_SELECT_FILE_BROWSER = 1001;

    /**
     * Replaced on every createInstance call and null before the first one.
     */
    private static WebAppViewModule instance = null;
    private ValueCallback<Uri> browserCallback = null;
    private ImageChooserCallback jsCallback = null;
    /**
     * URI delivered by the chooser but not yet processed; it is kept with jsCallback until a
     * current activity exists.
     */
    private Uri jsResult = null;
    /**
     * Content URI the camera app writes into. It is overwritten on each getPickImageIntent call
     * and returned by onActivityResult when the result carries no data.
     */
    private Uri photoURI = null;
    private File cameraPhoto;

    public static WebAppViewModule createInstance(ReactApplicationContext reactContext) {
        instance = new WebAppViewModule(reactContext);
        return instance;
    }

    public static WebAppViewModule getInstance() {
        return instance;
    }

    private WebAppViewModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Adds one copy of intent per resolving activity, each pinned to that activity's package, so
     * the chooser lists every handler as its own entry. The passed list is changed in place and
     * returned.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }
        return list;
    }

    public Intent getPickImageIntent(Context context, String accept) {
        Intent chooserIntent = null;

        List<Intent> intentList = new ArrayList<>();
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera entries are skipped when no app handles ACTION_IMAGE_CAPTURE, or when
            // creating the temp file throws IOException; only gallery entries then remain.
            if (takePhotoIntent.resolveActivity(context.getPackageManager()) != null) {
                File photoFile = createImageFile(context);
                photoURI = FileProvider.getUriForFile(context,
                        "ir.renneno.memoji.fileprovider",
                        photoFile);
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                List<ResolveInfo> resInfoList =
                        context.getPackageManager().queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // Each camera app gets read and write permission on the FileProvider URI,
                    // because it must write the photo into a file owned by this app.
                    context.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                intentList = addIntentsToList(context, intentList, takePhotoIntent);
            }
        } catch (IOException e) {
            // Error occurred while creating the File
        }
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Up to KitKat the intent becomes GET_CONTENT, filtered by accept and limited to openable
        // content. Above KitKat it is a plain ACTION_PICK on the external images collection, and
        // accept is not applied.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            pickIntent.setType(accept);
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        intentList = addIntentsToList(context, intentList, pickIntent);


        // The last intent becomes the chooser's main target and the rest go in
        // EXTRA_INITIAL_INTENTS. With two camera entries and one gallery entry, for example, the
        // gallery one is the target and both camera ones are extras. An empty list returns null.
        if (intentList.size() > 0) {
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                    "انتخاب کله");

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
        }

        return chooserIntent;
    }

    private File createImageFile(Context context) throws IOException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a unique part between the headshot prefix and .jpg. The file is kept
        // in cameraPhoto so it can be deleted after processing.
        cameraPhoto = File.createTempFile("headshot", ".jpg", storageDir);
        return cameraPhoto;
    }

    public boolean openChooserForBrowser(ValueCallback<Uri> uploadMsg, String accept) {
        boolean result = true;
        // Only one request can be pending: an earlier callback is completed with null before it is
        // replaced.
        if (browserCallback != null) {
            browserCallback.onReceiveValue(null);
            browserCallback = null;
        }
        browserCallback = uploadMsg;

        if (TextUtils.isEmpty(accept)) {
            accept = "*/*";
        }

        Activity ctx = getCurrentActivity();
        if (ctx == null) {
            result = false;
            Log.w(REACT_CLASS, "No context available");
        } else {
            try {
                Intent intentChoose = getPickImageIntent(ctx, accept);
                // A null chooser starts nothing and leaves browserCallback pending until the next
                // call replaces it.
                if (intentChoose != null) {
                    ctx.startActivityForResult(intentChoose, REQUEST_SELECT_FILE_BROWSER, new Bundle());
                }
            } catch (ActivityNotFoundException e) {
                // The callback is completed with null so its caller is not left waiting, and false
                // is returned.
                Log.e(REACT_CLASS, "No context available", e);
                if (browserCallback != null) {
                    browserCallback.onReceiveValue(null);
                    browserCallback = null;
                }
                result = false;
            }
        }

        return result;
    }

    /**
     * Stores the JS callback before the chooser opens. A null, cancelled result gives
     * callCallbackIfPossible nothing to process, so the callback gets no report.
     */
    public void openChooserForJs(ImageChooserCallback callback) {
        this.jsCallback = callback;
        this.openChooserForBrowser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                jsResult = value;
                callCallbackIfPossible();
            }
        }, "image/*");
    }

    /**
     * Runs only when a URI, a callback and a foreground activity all exist, and clears both fields
     * afterwards so each pick is processed once. It is called when the chooser result arrives and
     * again on host resume, which covers a result that came while no activity was current.
     */
    private void callCallbackIfPossible() {
        Activity ctx = getCurrentActivity();
        if (jsResult != null && jsCallback != null && ctx != null) {
            jsCallback.onImageSelected();

            sendCompressedImageDataUri(jsResult, jsCallback, ctx);

            jsResult = null;
            jsCallback = null;
        }
    }

    /**
     * Asks Fresco to decode the image downsampled toward 1024 by 1024. CallerThreadExecutor runs
     * the subscriber on whatever thread delivers the result.
     */
    private void sendCompressedImageDataUri(final Uri imageUri, final ImageChooserCallback callback, Context context) {
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(imageUri)
                .setResizeOptions(new ResizeOptions(1024, 1024))
                .build();

        DataSource<CloseableReference<CloseableImage>>
                closeableReferenceDataSource =
                Fresco.getImagePipeline().fetchDecodedImage(imageRequest, context);

        closeableReferenceDataSource.subscribe(new BaseBitmapDataSubscriber() {
                                                   @Override
                                                   protected void onNewResultImpl(final Bitmap bitmap) {
                                                       try {
                                                           if (bitmap == null) {
                                                               callback.onImageFailedToLoad();
                                                               return;
                                                           }

                                                           // The JPEG encoder, at quality 90, writes into a
                                                           // pipe on its own thread while this thread drains
                                                           // it. Doing both on one thread would block once the
                                                           // pipe's buffer filled.
                                                           final PipedInputStream in = new PipedInputStream();
                                                           final PipedOutputStream out = new PipedOutputStream(in);

                                                           new Thread(new Runnable() {
                                                               @Override
                                                               public void run() {
                                                                   bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                                                   try {
                                                                       out.close();
                                                                   } catch (IOException e) {
                                                                       e.printStackTrace();
                                                                   }
                                                               }
                                                           }).start();

                                                           // Reads until the writer closes the pipe, then wraps
                                                           // the bytes as a base64 data URI with no line
                                                           // breaks, so it fits in a single JavaScript string.
                                                           byte[] bytes = ByteStreams.toByteArray(in);

                                                           String imageString =
                                                                   "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);

                                                           callback.onImageLoaded(imageString);
                                                       } catch (Exception e) {
                                                           callback.onImageFailedToLoad();
                                                           Log.e(REACT_CLASS, "Failed to process bitmap", e);
                                                       } finally {
                                                           // Deletes the camera temp file whether encoding
                                                           // succeeded or failed.
                                                           if (cameraPhoto != null && cameraPhoto.exists()) {
                                                               cameraPhoto.delete();
                                                           }
                                                       }
                                                   }

                                                   @Override
                                                   protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                                                       callback.onImageFailedToLoad();
                                                   }
                                               }, CallerThreadExecutor.getInstance()
        );
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Ignores results for other request codes, and results that arrive with no pending
        // callback. RESULT_OK with data gives the picked URI; RESULT_OK without data gives
        // photoURI from the camera; any other result code gives null.
        if (requestCode == REQUEST_SELECT_FILE_BROWSER && browserCallback != null) {
            Uri result = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null && intent.getData() != null) {
                    result = intent.getData();
                } else {
                    result = photoURI;
                }
            }
            browserCallback.onReceiveValue(result);
            browserCallback = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Unused
    }

    @Override
    public void onHostResume() {
        // Retries a stored pick that could not be processed while no activity was current.
        callCallbackIfPossible();
    }

    @Override
    public void onHostPause() {
        // Activity `onPause`
    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
    }

    /**
     * Progress callbacks for one pick: onImageSelected comes before decoding starts, and
     * onImageLoaded with the data URI or onImageFailedToLoad follows it.
     */
    interface ImageChooserCallback {
        void onImageSelected();

        void onImageLoaded(String data);

        void onImageFailedToLoad();
    }
}
