/*
 * Captures an activity's window into a bitmap through the PixelCopy API as an RxJava Observable.
 * captureScreenshot first allocates a bitmap sized by ScreenSize on an IO thread. It then hides
 * the requested views on the main thread while recording their prior visibility, and finally
 * issues PixelCopy.request from IO with a PixelCopyListener that emits the result. The visibility
 * map travels with the bitmap in a Pair and reaches restoreViewsOnMainThread, either from the
 * listener or from requestPixelCopy if the request throws.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;

import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.instacapture.utility.ScreenshotMemoryUtils;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public abstract class PixelCopyCapture {

    private static ObservableSource createPixelCopyObservable(final Activity activity, final Pair<Bitmap, HashMap> bitmapHashMapPair) {
        return Observable.create((emitter) -> requestPixelCopy(bitmapHashMapPair, activity, emitter));
    }

    /**
     * Serves as the flatMap function, turning each emitted Pair into an Observable that emits once
     * the copy finishes.
     */
    private static Function pairMapper(Activity activity) {
        return (pair) -> PixelCopyCapture.createPixelCopyObservable(activity, (Pair) pair);
    }

    /**
     * Uses PixelCopy API to capture the activity's window, hiding the views with the given ids
     * while capturing.
     */
    public static Observable captureScreenshot(Activity activity, int[] idOfViewsToHide) {
        Observable bitmapCreationResult = Observable.create(new ObservableOnSubscribe() {

            @Override
            public void subscribe(ObservableEmitter emitter) {
                ScreenSize screenSize = new ScreenSize(activity);
                try {
                    Bitmap bitmap;
                    /*
                     * Size of the bitmap in bytes at 4 bytes per pixel
                     * this is to assert that the bitmap fits in the max memory size
                     * if it doesn't fit the bitmap will have the format of RGB_565 instead of ARGB_8888
                     * this will help allocate the bitmap without throwing
                     */

                    long screenSizeInBytes = (long) screenSize.width * screenSize.height * 4;
                    long maxMemorySize = ScreenshotMemoryUtils.getMaxMemorySize(activity);

                    if (screenSizeInBytes < maxMemorySize) {
                        bitmap = Bitmap.createBitmap(screenSize.width, screenSize.height, Bitmap.Config.ARGB_8888);
                    } else {
                        bitmap = Bitmap.createBitmap(screenSize.width, screenSize.height, Bitmap.Config.RGB_565);
                    }

                    emitter.onNext(bitmap);

                } catch (IllegalArgumentException | OutOfMemoryError error) {
                    InstabugSDKLogger.e("IBG-Core", "Something went wrong while capturing " + error.getMessage(), error);
                    emitter.onError(error);
                }
            }
        });

        // Allocation runs on IO, view hiding runs on the main thread because Android requires view
        // changes there, and the copy request runs back on IO.
        return bitmapCreationResult.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(bitmap -> PixelCopyCapture.pairBitmapWithHiddenViews(activity, idOfViewsToHide, (Bitmap) bitmap))
                .observeOn(Schedulers.io())
                .flatMap(pairMapper(activity));
    }

    static void restoreViewsOnMainThread(HashMap viewsState) {
        // Posts rather than running inline, because callers here can be off the main thread and
        // views may only be changed on it.
        PoolProvider.postMainThreadTask(() -> restoreViews(viewsState));
    }

    private static Pair<Bitmap, HashMap> pairBitmapWithHiddenViews(Activity activity, int[] idOfViewsToHide, Bitmap bitmap) {
        try {
            HashMap viewsState = hideViews(activity, idOfViewsToHide);

            return new Pair<>(bitmap, viewsState);
        } catch (OutOfMemoryError | Exception e) {
            IBGDiagnostics.reportNonFatal(e, e.getMessage() != null ? "Something went wrong while hide Ignored Views " : "");
            return new Pair<>(bitmap, new HashMap());
        }
    }

    /**
     * Paints overlay windows onto the copied bitmap; the listener calls this only after a
     * successful copy.
     */
    static void drawOverlaysOnBitmap(Activity activity, int copyResult, Bitmap screenShot) {
        OverlayDrawer.drawRootViews(activity, screenShot);
    }

    private static HashMap hideViews(Activity activity, int[] idOfViewsToHide) {
        HashMap view_states = new HashMap();
        if (activity == null) {
            return view_states;
        }
        if (idOfViewsToHide != null) {
            for (int viewID : idOfViewsToHide) {
                View viewToHide = activity.findViewById(viewID);
                if (viewToHide != null) {
                    // The previous visibility is saved before hiding, so restoreViews can put back
                    // the exact earlier value. Ids not found in the activity are skipped.
                    view_states.put(viewToHide, viewToHide.getVisibility());
                    viewToHide.setVisibility(View.GONE);
                }
            }
        }
        return view_states;
    }

    private static void restoreViews(HashMap view_states) {
        if (view_states == null || view_states.size() == 0) {
            return;
        }
        // The casts assume the View-to-Integer map built by hideViews.
        for (HashMap.Entry<View, Integer> map : ((HashMap<View, Integer>) view_states).entrySet()) {
            map.getKey().setVisibility(map.getValue());
        }
    }

    private static void requestPixelCopy(Pair<Bitmap, HashMap> bitmapHashMapPair, Activity activity, ObservableEmitter emitter) {
        Bitmap screenShot = bitmapHashMapPair.first;
        HashMap views = bitmapHashMapPair.second;

        try {
            Window window = activity.getWindow();
            PixelCopy.request(
                    window,
                    screenShot,
                    new PixelCopyListener(activity, screenShot, emitter, views),
                    PixelCopyHandlers.getHandler());
        } catch (OutOfMemoryError | Exception ex) {
            // If the request cannot be made, no listener will run, so the views are restored here
            // and the error ends the stream.
            IBGDiagnostics.reportNonFatal(ex, ex.getMessage() != null ? "Something went wrong while capturing " : "");
            restoreViewsOnMainThread(views);
            emitter.onError(ex);
        }
    }
}
