/*
 * Robolectric tests that feed SGraphyView synthetic MotionEvents and draw it with native graphics:
 * rendered pixels, the paint thread's lifetime, fitting and centring, panning, pinch zoom,
 * gestures reaching items, item dragging and focus. Each test gets a 400x300 laid-out view on a
 * fresh scene. The test instance is registered on the default EventBus, so move and zoom events
 * collect in events until tearDown unregisters it. The asserts imply screen = scene x scale + pos.
 */
package com.lormevio.android.graphy

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.lormevio.android.graphy.enums.SGraphyItemFlag
import com.lormevio.android.graphy.events.SGraphyViewMoveEvent
import com.lormevio.android.graphy.events.SGraphyViewZoomEvent
import com.lormevio.android.graphy.items.SGraphyRectItem
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SGraphyViewTest {
    /** A rect item as a caller extends it: notes what reaches it, then lets the item handle it. */
    class Probe(left: Float, top: Float, right: Float, bottom: Float) : SGraphyRectItem(left, top, right, bottom) {
        val seen = ArrayList<String>()
        /**
         * Each override returns the true from seen.add rather than super's result, so a Probe
         * reports every gesture as handled; the two focus callbacks only record and do not call
         * super.
         */
        override fun onDown(e: SMotionEvent) = seen.add("down").also { super.onDown(e) }
        override fun onShowPress(e: SMotionEvent) = seen.add("press").also { super.onShowPress(e) }
        override fun onSingleTapUp(e: SMotionEvent) = seen.add("tap").also { super.onSingleTapUp(e) }
        override fun onLongPress(e: SMotionEvent) = seen.add("long").also { super.onLongPress(e) }
        override fun onFling(e1: SMotionEvent, e2: SMotionEvent, velocityX: Float, velocityY: Float) =
            seen.add("fling").also { super.onFling(e1, e2, velocityX, velocityY) }
        override fun onGetFocus() { seen.add("focus") }
        override fun onLostFocus() { seen.add("lost") }
    }

    private val scene = SGraphyScene()
    private lateinit var view: SGraphyView
    private val events = ArrayList<Any>()
    private var downTime = 0L

    @Before
    fun setUp() {
        view = SGraphyView(Robolectric.buildActivity(Activity::class.java).setup().get())
        view.layout(0, 0, 400, 300)
        view.setScene(scene)
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onMove(e: SGraphyViewMoveEvent) {
        events.add(listOf(e.view, e.x, e.y))
    }

    @Subscribe
    fun onZoom(e: SGraphyViewZoomEvent) {
        events.add(listOf(e.view, e.scale))
    }

    /**
     * Builds one event with a pointer for each point, ids counting up from 0, and an event time of
     * downTime + after. Time is faked inside the event instead of waited for, so after decides
     * whether the motion reads as slow or as a fling.
     */
    private fun touch(action: Int, vararg points: PointF, after: Long = 0) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val ids = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].x; y = points[it].y } }
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, points.size, ids, coords,
            0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** One finger from a through b to c; a second a step makes a slow drag, a few ms a fling. */
    private fun drag(a: PointF, b: PointF, c: PointF, step: Long = 1000) {
        touch(MotionEvent.ACTION_DOWN, a)
        touch(MotionEvent.ACTION_MOVE, b, after = step)
        touch(MotionEvent.ACTION_MOVE, c, after = 2 * step)
        touch(MotionEvent.ACTION_UP, c, after = 3 * step)
    }

    private fun tap(p: PointF) {
        touch(MotionEvent.ACTION_DOWN, p)
        touch(MotionEvent.ACTION_UP, p, after = 50)
    }

    /**
     * Forces the alpha to opaque so a pixel compares equal to the opaque Color constants.
     */
    private fun pixel(frame: Bitmap, x: Int, y: Int) = frame.getPixel(x, y) or 0xff000000.toInt()

    @Test
    fun showScene() {
        val under = scene.addRectItem(20f, 20f, 120f, 120f)
        under.isSelected = true
        scene.addRectItem(60f, 60f, 160f, 160f).zOrder = 1f
        scene.addRectItem(170f, 20f, 190f, 40f).hide()
        // At scale 2 and pos -20, y 145.25 lands at 270.5, the middle of pixel row 270 checked
        // below.
        scene.addLineItem(0f, 145.25f, 60f, 145.25f)
        val image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.GREEN)
        scene.addImageItem(image).moveTo(130f, 20f)
        assertSame(view, scene.view)
        view.scale = 2f
        view.pos = PointF(-20f, -20f)

        val frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        view.drawScene(Canvas(frame))
        // Pixel (40, 40) is scene (30, 30), inside the selected rect; (180, 180) is scene (100,
        // 100), where the rect with zOrder 1 covers it; (260, 40) is scene (140, 30), on the
        // image; (340, 40) is scene (180, 30), on the hidden rect, so it stays white.
        assertEquals(Color.RED, pixel(frame, 40, 40))
        assertEquals(Color.BLUE, pixel(frame, 180, 180))
        assertEquals(Color.GREEN, pixel(frame, 260, 40))
        assertEquals(Color.WHITE, pixel(frame, 340, 40))
        assertEquals(Color.WHITE, pixel(frame, 390, 290))
        assertEquals(Color.BLUE, pixel(frame, 50, 270))
    }

    @Test
    fun paintThreadFollowsSurface() {
        // Finds the threads running SGraphyView.run. surfaceCreated should start exactly one, and
        // because isAlive is checked as soon as surfaceDestroyed returns, that call is expected to
        // have ended the thread.
        fun painters() = Thread.getAllStackTraces().filter { (_, stack) ->
            stack.any { it.className == SGraphyView::class.java.name && it.methodName == "run" }
        }.keys
        view.surfaceCreated(view.holder)
        val end = System.currentTimeMillis() + 2000
        while (painters().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        val painter = painters().single()
        view.surfaceDestroyed(view.holder)
        assertFalse(painter.isAlive)
    }

    @Test
    fun fitAndCentre() {
        scene.addRectItem(0f, 0f, 200f, 100f)
        view.fitSceneToView()
        // 1.6 is 0.8 times the tighter ratio, 400/200, and the scene centre (100, 50) lands on the
        // view centre.
        assertEquals(1.6f, view.scale, 1e-4f)
        assertEquals(PointF(200f, 150f), view.mapFromScene(100f, 50f))

        // pos becomes (200 - 50 x 2, 150 - 50 x 2) = (100, 50), so screen (0, 0) maps back to
        // scene (-50, -25).
        view.setCenterPoint(PointF(50f, 50f), 2f)
        assertEquals(2f, view.scale)
        assertEquals(PointF(200f, 150f), view.mapFromScene(PointF(50f, 50f)))
        assertEquals(PointF(-50f, -25f), view.mapToScene(0f, 0f))
        assertEquals(PointF(50f, 50f), view.mapToScene(PointF(200f, 150f)))

        // Far values are expected to clamp: x stops where the scene's left edge, 0 x 2 + 200,
        // meets the view centre, and y stops where its bottom, 100 x 2 - 50, meets the centre at
        // 150.
        view.pos = PointF(1e5f, -1e5f)
        assertEquals(PointF(200f, -50f), view.pos)
    }

    @Test
    fun panView() {
        // A slow drag over the empty scene pans the view by the finger's travel, (-100, -50); the
        // second drag adds (120, 100). Four events are expected across the two drags' four
        // ACTION_MOVEs.
        drag(PointF(200f, 150f), PointF(150f, 125f), PointF(100f, 100f))
        assertEquals(PointF(-100f, -50f), view.pos)
        drag(PointF(100f, 100f), PointF(160f, 150f), PointF(220f, 200f))
        assertEquals(PointF(20f, 50f), view.pos)
        assertEquals(listOf(view, 20f, 50f), events.last())
        assertEquals(4, events.size)
    }

    @Test
    fun pinchZoom() {
        scene.addRectItem(0f, 0f, 400f, 300f)
        // Two fingers centred on (200, 150) start from away from the centre and end to away from
        // it, with the second pointer's index encoded in the action bits. The scale changes by
        // to/from, so 50 to 100 doubles it.
        val pinch = { from: Float, to: Float ->
            touch(MotionEvent.ACTION_DOWN, PointF(200f - from, 150f))
            touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                PointF(200f - from, 150f), PointF(200f + from, 150f))
            touch(MotionEvent.ACTION_MOVE, PointF(200f - to, 150f), PointF(200f + to, 150f), after = 100)
            touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                PointF(200f - to, 150f), PointF(200f + to, 150f), after = 200)
        }
        pinch(50f, 100f)
        assertEquals(2f, view.scale)
        // The pinch centre stays fixed: scene (200, 150) still maps there, so pos is (200 - 400,
        // 150 - 300), as the move event reports.
        assertEquals(PointF(200f, 150f), view.mapToScene(200f, 150f))
        assertEquals(listOf(listOf(view, 2f), listOf(view, -200f, -150f)), events)

        pinch(100f, 50f)
        assertEquals(1f, view.scale)
        view.maxScale = 1.5f
        pinch(50f, 100f)
        assertEquals(1.5f, view.scale)
        // With maxScale at 1.5 the doubling is clamped, and the zoom event reports the clamped
        // value.
        assertEquals(listOf(view, 1.5f), events[events.size - 2])
    }

    @Test
    fun gesturesReachItems() {
        val low = Probe(0f, 0f, 200f, 200f).also { scene.addItem(it) }
        val high = Probe(100f, 100f, 300f, 300f).also { scene.addItem(it) }
        high.zOrder = 1f
        // Both items contain the point, and only the item with the higher zOrder is expected to
        // get the gesture.
        tap(PointF(150f, 150f))
        assertEquals(listOf("down", "tap"), high.seen)
        assertEquals(listOf<String>(), low.seen)

        high.hide()
        touch(MotionEvent.ACTION_DOWN, PointF(150f, 150f))
        // Advances the paused main looper by 2 s so the delayed press and long-press handling can
        // run; the later up then produces no tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        touch(MotionEvent.ACTION_UP, PointF(150f, 150f), after = 2000)
        assertEquals(listOf("down", "press", "long"), low.seen)

        low.seen.clear()
        // Steps of 10 ms make a fast fling, which reaches low as a fling rather than a tap and
        // leaves it unselected.
        drag(PointF(50f, 50f), PointF(150f, 50f), PointF(350f, 50f), step = 10)
        assertEquals(listOf("down", "fling"), low.seen)
        assertFalse(low.isSelected)
    }

    @Test
    fun dragItems() {
        val a = scene.addRectItem(0f, 0f, 100f, 100f)
        val b = scene.addRectItem(200f, 0f, 300f, 100f)
        val dot = Probe(0f, 0f, 10f, 10f).also { it.parent = a; it.moveTo(80f, 80f) }
        view.setCenterPoint(PointF(150f, 50f), 2f)
        val viewPos = PointF(view.pos.x, view.pos.y)

        touch(MotionEvent.ACTION_DOWN, PointF(50f, 150f))
        // Screen (50, 150) is scene (75, 50), inside a. After the first move a is selected but
        // still at (0, 0); the second move shifts it by 10, which is the 20 px between the moves
        // divided by scale 2.
        touch(MotionEvent.ACTION_MOVE, PointF(70f, 150f), after = 1000)
        assertTrue(a.isSelected)
        assertEquals(PointF(0f, 0f), a.pos)
        touch(MotionEvent.ACTION_MOVE, PointF(90f, 150f), after = 2000)
        touch(MotionEvent.ACTION_UP, PointF(90f, 150f), after = 3000)
        assertEquals(PointF(10f, 0f), a.pos)

        // Screen (90, 220) is scene (95, 85), which is inside dot only because a moved it 10 to
        // the right; dot records just the tap.
        tap(PointF(90f, 220f))
        assertEquals(listOf("tap"), dot.seen)
        assertFalse(a.isSelected)
        drag(PointF(350f, 150f), PointF(350f, 170f), PointF(350f, 190f))
        assertEquals(PointF(0f, 10f), b.pos)
        assertEquals(PointF(10f, 0f), a.pos)
        assertEquals(viewPos, view.pos)
        // Release b: the drag target is shared by every item in the process, so later tests start clear
        tap(PointF(390f, 290f))
    }

    @Test
    fun focusOneItem() {
        val a = Probe(0f, 0f, 100f, 100f).also { scene.addItem(it) }
        val b = Probe(200f, 0f, 300f, 100f).also { scene.addItem(it) }
        a.flags.add(SGraphyItemFlag.ItemIsFocusable)
        b.flags.add(SGraphyItemFlag.ItemIsFocusable)
        // Focus is expected to arrive between down and tap. Tapping b then takes focus from a, and
        // reading focusItem through a already returns b.
        tap(PointF(50f, 50f))
        assertTrue(a.focus)
        tap(PointF(250f, 50f))
        assertFalse(a.focus)
        assertTrue(b.focus)
        assertSame(b, a.focusItem)
        assertEquals(listOf("down", "focus", "tap", "lost"), a.seen)
        assertEquals(listOf("down", "focus", "tap"), b.seen)
    }
}
