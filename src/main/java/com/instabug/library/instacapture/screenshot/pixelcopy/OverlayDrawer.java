/*
 * Paints an activity's overlay root views onto a bitmap that already holds the copied window.
 * drawRootViews walks the root views from the last index down. For each overlay it dims the canvas
 * by the window's dimAmount, then draws the view at its screen offset. The walk stops at the base
 * application window, and each draw runs on the main thread while the caller waits.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import com.instabug.library.instacapture.screenshot.FieldHelper;
import com.instabug.library.instacapture.screenshot.RootViewInfo;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class OverlayDrawer {

    private static Object drawRootView(RootViewInfo rootViewInfo, Canvas canvas) {
        rootViewInfo.getView().draw(canvas);
        return null;
    }

    public static void drawRootViews(Activity activity, Bitmap bitmap) {
        if (activity == null) {
            return;
        }

        List<RootViewInfo> rootViews = FieldHelper.getRootViews(activity, null);
        if (rootViews == null || rootViews.isEmpty()) {
            return;
        }

        try {
            Canvas currentCanvas = new Canvas(bitmap);
            // Higher indices are painted first. Windows at indices below the first base
            // application window found are never drawn. An exception from any window is logged and
            // skips all remaining windows.
            for (int i = rootViews.size() - 1; i >= 0; --i) {
                RootViewInfo rootViewInfo = rootViews.get(i);
                // stop once the application window itself is reached
                if (rootViewInfo.getLayoutParams().type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                    return;
                }
                if (rootViewInfo.isOverlayViews()) {
                    // The dim is drawn before the view, so it darkens what is already on the
                    // canvas but not the overlay itself.
                    drawDimOverlay(currentCanvas, rootViewInfo);
                    drawRootViewOnCanvas(currentCanvas, rootViewInfo);
                }
            }

        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "Something went wrong while getting root views", e);
        }
    }

    private static void drawRootViewOnCanvas(Canvas currentCanvas, RootViewInfo rootViewInfo) throws InterruptedException, ExecutionException {
        View currentRootView = rootViewInfo.getView();

        if (currentRootView.getWidth() == 0 || currentRootView.getHeight() == 0) {
            return;
        }

        // Save and restore bracket the translation, so each window's offset starts from the canvas
        // origin instead of adding to the previous one.
        currentCanvas.save();

        currentCanvas.translate(rootViewInfo.getRect().left, rootViewInfo.getRect().top);

        // View drawing runs on the main thread, and get() blocks the calling thread until it
        // finishes, so the canvas is not restored mid-draw.
        PoolProvider.submitMainThreadTask(() -> {
            drawRootView(rootViewInfo, currentCanvas);
            return null;
        }).get();

        currentCanvas.restore();
    }

    /**
     * Draws the window's dimAmount as a black overlay on the canvas.
     */
    public static void drawDimOverlay(Canvas canvas, RootViewInfo rootViewInfo) {
        float dimAmount = rootViewInfo.getLayoutParams().dimAmount;
        // The alpha is dimAmount scaled to 0..255; for example, 0.6 gives 153. A dimAmount of 1.0
        // or more draws nothing.
        if (dimAmount < 1.0f) {
            canvas.drawColor(Color.argb((int) (dimAmount * 255.0f), 0, 0, 0));
        }
    }
}
