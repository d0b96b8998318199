/*
 * Computes the pixel size of the PixelCopy screenshot bitmap from the activity's default display.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

import android.app.Activity;
import android.graphics.Point;
import android.util.Pair;
import android.view.Display;

import com.instabug.library.util.ScreenUtility;

/**
 * Class to hold the width and height of the screen.
 * Uses the display's real size, with the width reduced by the cutout edges.
 */
public class ScreenSize {
    /**
     * Both stay 0 when the activity, display, resources or display metrics are null, which makes
     * bitmap allocation in captureScreenshot fail.
     */
    public int width;
    public int height;

    public ScreenSize(Activity activity) {

        if (activity == null) {
            return;
        }
        if (activity.getWindowManager().getDefaultDisplay() == null) {
            return;
        }
        if (activity.getResources() == null) {
            return;
        }
        if (activity.getResources().getDisplayMetrics() == null) {
            return;
        }

        Point screenSize = getRealDisplaySize(activity.getWindowManager().getDefaultDisplay());

        Pair<Integer,Integer> cutoutEdges = ScreenUtility.getEdgesCutoutIfApplicable(activity);
        int widthToSubtract = cutoutEdges == null ? 0 :
                cutoutEdges.first + cutoutEdges.second;

        height = screenSize.y;
        // For example, a real size of 1080 x 2400 with cutout edges of 80 and 0 gives a width of
        // 1000 and a height of 2400.
        width = screenSize.x - widthToSubtract;
    }

    private Point getRealDisplaySize(Display display) {
        Point screenSize = new Point();
        // Returns 0 x 0 for a null display instead of throwing.
        if (display == null) {
            return screenSize;
        }

        display.getRealSize(screenSize);

        return screenSize;
    }
}
