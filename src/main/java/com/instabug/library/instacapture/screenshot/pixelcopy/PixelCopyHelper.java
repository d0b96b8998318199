/*
 * Declares an abstract pixel-copy helper class that has no members.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy;

public abstract class PixelCopyHelper {
}
