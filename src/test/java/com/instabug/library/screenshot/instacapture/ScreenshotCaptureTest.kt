/*
 * Tests screenshot capture under Robolectric's native graphics on an activity holding four 200x60
 * views: a labelled TextView, an EditText, an inflated SDK in-app notification and a TextView with
 * IGNORED_ID. Captures go through the core ScreenshotCaptor into a CompletableFuture. await idles
 * the main looper until the future completes, so work posted there can run on the test thread.
 * Pixel checks read a point two pixels inside a view's screen rectangle, in its padding where only
 * the background shows. Tests cover masking by view types, failure paths, the choice of capture
 * strategy, PixelCopy with dialogs and the rectangles the hierarchy extractor returns.
 */
package com.instabug.library.screenshot.instacapture

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.instabug.bug.R
import com.instabug.library.core.eventbus.AutoScreenRecordingEventBus
import com.instabug.library.instacapture.screenshot.ScreenshotCapturer
import com.instabug.library.instacapture.screenshot.pixelcopy.ScreenSize
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.utils.memory.MemoryException
import com.instabug.library.internal.video.RequestPermissionActivity
import com.instabug.library.internal.video.ScreenRecordingServiceAction.CustomeActions
import com.instabug.library.screenshot.ScreenshotCaptor
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.threading.PoolProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotCaptureTest {

    private val settings = SettingsManager.getInstance()
    private lateinit var activity: Activity
    private lateinit var label: TextView
    private lateinit var ignored: TextView
    private lateinit var input: EditText
    private lateinit var own: View
    private lateinit var ownText: View

    @Before
    fun setUp() {
        // Called with no types before each test; tests that need masking set their own types.
        ViewFilterConfigImpl.setViewTypes()
        // Matches IGNORED_ID on the ignored TextView, so every capture path is meant to leave that
        // view out.
        settings.ignoredViewsIds = intArrayOf(IGNORED_ID)
        settings.isScreenshotByMediaProjectionEnabled = false
        settings.isScreenCurrentlyRecorded = false
        settings.shouldCaptureDialog = true
        // Registered before the activity is built, so the delegate sees the activity's whole
        // lifecycle.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(InstabugInternalTrackingDelegate.getInstance())
        activity = Robolectric.buildActivity(Activity::class.java)
            .also { it.get().setTheme(android.R.style.Theme_Material_Light_NoActionBar) }.setup().get()
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        label = TextView(activity).apply { setBackgroundColor(Color.RED); setPadding(8, 8, 8, 8); text = "label" }
        ignored = TextView(activity).apply { setBackgroundColor(Color.RED); setPadding(8, 8, 8, 8); id = IGNORED_ID }
        input = EditText(activity)
        // Inflated with attachToRoot false, so it is added below with the same layout params as
        // the other views.
        own = activity.layoutInflater.inflate(R.layout.instabug_in_app_notification, root, false)
        ownText = own.findViewById<View>(R.id.senderNameTextView)!!.apply { setBackgroundColor(Color.RED); setPadding(8, 8, 8, 8) }
        // In a vertical layout each view is 60 px below the one before it, so their screen
        // rectangles do not overlap.
        listOf(label, input, own, ignored).forEach { root.addView(it, LinearLayout.LayoutParams(200, 60)) }
        activity.setContentView(root)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper until the future is done. get then returns the bitmap or throws
     * ExecutionException.
     */
    private fun <T> Future<T>.await(): T {
        while (!isDone) idle()
        return get()
    }

    /**
     * Success completes the future with the bitmap; failure completes it exceptionally with the
     * callback's throwable.
     */
    private fun capture(mode: Int, target: Activity = activity): CompletableFuture<Bitmap> {
        val result = CompletableFuture<Bitmap>()
        CoreServiceLocator.getScreenshotCaptor().capture(mode, target, object : ScreenshotCaptor.CapturingCallback {
            override fun onCapturingSuccess(bitmap: Bitmap) { result.complete(bitmap) }
            override fun onCapturingFailure(throwable: Throwable) { result.completeExceptionally(throwable) }
        })
        return result
    }

    /**
     * The cause unwraps the ExecutionException thrown by get, giving the callback's own throwable,
     * or null if the capture succeeded.
     */
    private fun failureOf(future: Future<*>): Throwable? = runCatching { future.await() }.exceptionOrNull()?.cause

    /**
     * Location on screen plus size: a view at (0, 60) of 200x60 gives Rect(0, 60, 200, 120).
     */
    private fun View.screenRect() = IntArray(2).also(::getLocationOnScreen).let { Rect(it[0], it[1], it[0] + width, it[1] + height) }

    /** A pixel of the view's padding, where its background shows. */
    private fun Bitmap.cornerOf(view: View) = view.screenRect().let { getPixel(it.left + 2, it.top + 2) }

    @Test
    fun `masked screenshot blacks out filtered views only`() {
        // With type 1, the label reads black. The ignored view reads the root's white, so it was
        // left out. The SDK's own notification text keeps its red, so it was not masked.
        ViewFilterConfigImpl.setViewTypes(1)
        val bitmap = capture(mode = 1).await()
        assertEquals(Color.BLACK, bitmap.cornerOf(label))
        assertEquals(Color.WHITE, bitmap.cornerOf(ignored))
        assertEquals(Color.RED, bitmap.cornerOf(ownText))
        // Idling first lets the ignored view's visibility be set back before it is checked.
        idle()
        assertEquals(View.VISIBLE, ignored.visibility)
    }

    @Test
    fun `a collected activity or low memory fails the request`() {
        // The bare Activity has no other reference, so garbage collection can clear it from the
        // request's holder. The callback rethrows, so start throws with the failure's message.
        val request = ScreenshotRequest.create(CaptureArgs(1, Activity(), object : ScreenshotCaptor.CapturingCallback {
            override fun onCapturingSuccess(bitmap: Bitmap) = Unit
            override fun onCapturingFailure(throwable: Throwable) { throw throwable }
        }))
        // The test holds the holder only weakly, so the loop ends once either the holder or its
        // activity has been collected.
        val held = WeakReference(request.getActivityHolder())
        while (held.get()?.activity != null) System.gc()
        assertEquals("Can't capture screenshot due to null activity", runCatching { request.start() }.exceptionOrNull()?.message)

        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Flags the device as low on memory, which makes the next capture fail with
        // MemoryException.
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { lowMemory = true })
        assertTrue(failureOf(capture(mode = 1)) is MemoryException)
        // An empty task on the ordered "screenshot" queue, waited on, runs after the tasks already
        // queued there; idling then lets the error toast show.
        PoolProvider.getInstance().orderedExecutor.submit("screenshot") { }.get()
        idle()
        assertEquals(activity.getString(R.string.instabug_str_capturing_screenshot_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `capture method follows the mode and the media projection setting`() {
        // Mode 0 uses RxCaptureStrategy and switches to MediaProjectionCaptureStrategy once media
        // projection is on; mode 2 stays on RxCaptureStrategy.
        assertEquals(RxCaptureStrategy, CaptureStrategy.create(0))
        settings.isScreenshotByMediaProjectionEnabled = true
        assertEquals(MediaProjectionCaptureStrategy, CaptureStrategy.create(0))
        assertEquals(RxCaptureStrategy, CaptureStrategy.create(2))

        // While the screen is being recorded, a mode 1 capture posts STOP_TRIM_KEEP on the
        // recording bus. It returns a bitmap as wide as the decor view, in which the label keeps
        // its red.
        settings.isScreenCurrentlyRecorded = true
        val actions = mutableListOf<CustomeActions>()
        val subscription = AutoScreenRecordingEventBus.getInstance().subscribe { actions += it }
        val legacy = capture(mode = 1).await()
        subscription.dispose()
        assertEquals(listOf(CustomeActions.STOP_TRIM_KEEP), actions)
        assertEquals(activity.window.decorView.width, legacy.width)
        assertEquals(Color.RED, legacy.cornerOf(label))
    }

    @Test
    fun `a refused screen capture fails the callback`() {
        settings.isScreenshotByMediaProjectionEnabled = true
        val result = capture(mode = 0)
        // nextStartedActivity is null until the capture has started the permission activity, so it
        // is polled with the main looper idled between tries.
        var started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        while (started == null) started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { idle() }
        // Built from the captured intent. The activity asks for screen capture by starting an
        // activity for a result, which the test answers with RESULT_CANCELED.
        val permission = Robolectric.buildActivity(RequestPermissionActivity::class.java, started).setup().get()
        val request = shadowOf(permission).nextStartedActivityForResult
        shadowOf(permission).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        // The refusal fails the capture with SecurityException and finishes the permission
        // activity.
        assertTrue(failureOf(result) is SecurityException)
        assertTrue(permission.isFinishing)
    }

    /**
     * Runs ScreenshotCapturer.capture on its own thread with IGNORED_ID, while await keeps the
     * main looper idling on the test thread.
     */
    private fun pixelCopy(target: Activity) =
        Executors.newSingleThreadExecutor().submit<Bitmap> { ScreenshotCapturer.capture(target, intArrayOf(IGNORED_ID)).bitmap }

    @Test
    fun `pixel copy hides ignored views and draws dialogs with their dim`() {
        Dialog(activity).apply { setContentView(TextView(activity).apply { text = "dialog" }); show() }
        idle()
        val bitmap = pixelCopy(activity).await()
        val size = ScreenSize(activity)
        assertEquals(size.width to size.height, bitmap.width to bitmap.height)
        // The ignored view is hidden, so its corner shows the white root under the dialog's dim,
        // read as this grey.
        assertEquals(0xFF666666.toInt(), bitmap.cornerOf(ignored))
        idle()
        assertEquals(View.VISIBLE, ignored.visibility)
    }

    @Test
    fun `a failed copy restores the hidden views`() {
        // Created but never started or resumed, so the copy fails; the hidden view must still be
        // made visible again.
        val unshown = Robolectric.buildActivity(Activity::class.java).create().get()
        val view = TextView(unshown).apply { id = IGNORED_ID }
        unshown.setContentView(view)
        assertTrue(runCatching { pixelCopy(unshown).await() }.isFailure)
        idle()
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun `view types choose the masked nodes`() {
        // Returns the screen rectangles the extractor chose to mask for the activity.
        fun extract() = ViewHierarchyExtractor.FACTORY.create().extract(activity).get()
        ViewFilterConfigImpl.setViewTypes(1, 2, 7)
        // Types 1, 2 and 7 give only the label's and the input's rectangles; the ignored TextView
        // and the SDK's views are not among them.
        assertEquals(setOf(label.screenRect(), input.screenRect()), extract().toSet())
        ViewFilterConfigImpl.setViewTypes(7)
        assertEquals(emptyList<Rect>(), extract())
        ViewFilterConfigImpl.setViewTypes(2, 0)
        // distinct is taken because the input's rectangle can appear more than once with these
        // types.
        assertEquals(listOf(input.screenRect()), extract().distinct())
        ViewFilterConfigImpl.setViewTypes(0, 0)
        // With only type 0, no view filter is built.
        assertNull(ViewFilterConfigImpl.getViewFilters().firstOrNull())

        val dialogText = TextView(activity).apply { text = "dialog" }
        Dialog(activity).apply { setContentView(dialogText); show() }
        idle()
        ViewFilterConfigImpl.setViewTypes(1)
        // The dialog's text is included while shouldCaptureDialog is true. After it is set to
        // false, the same check must not return true.
        assertTrue(dialogText.screenRect() in extract())
        settings.shouldCaptureDialog = false
        assertNotEquals(true, dialogText.screenRect() in extract())
    }

    private companion object {
        const val IGNORED_ID = 4242
    }
}
