/*
 * Robolectric tests of scene building, world bounds, point mapping between items and the scene,
 * position callbacks and delayed repaint. JUnit makes a new instance for each test, so each test
 * starts with an empty scene from the field.
 */
package com.lormevio.android.graphy

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import com.lormevio.android.graphy.data.SLineF
import com.lormevio.android.graphy.listeners.SGraphyItemPosListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SGraphySceneTest {
    private val scene = SGraphyScene()

    @Test
    fun buildScene() {
        val rect = scene.addRectItem(0f, 0f, 10f, 10f)
        val line = scene.addLineItem(SLineF(20f, 30f, 40f, 5f))
        val image = scene.addImageItem(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888))
        image.moveTo(50f, 60f)
        for (item in listOf(rect, line, image)) {
            assertSame(scene, item.scene)
            assertSame(rect.parent, item.parent)
        }
        // The world rect joins each item's bounds shifted by its position: the 8x6 image at (50,
        // 60) ends at (58, 66).
        assertEquals(RectF(0f, 0f, 58f, 66f), scene.worldRect())
        assertEquals(RectF(0f, 0f, 8f, 6f), image.boundingRect())

        scene.removeItem(image)
        assertNull(image.scene)
        val moved = scene.addLineItem(0f, 0f, 4f, 4f)
        moved.moveTo(-10f, -20f)
        // With the image removed, the line moved to (-10, -20) sets the top-left and the first
        // line's (40, 30) corner sets the bottom-right, while boundingRect stays local to the
        // item.
        assertEquals(RectF(-10f, -20f, 40f, 30f), scene.worldRect())
        assertEquals(RectF(0f, 0f, 4f, 4f), moved.boundingRect())
    }

    @Test
    fun mapItemPoints() {
        val rect = scene.addRectItem(0f, 0f, 10f, 10f)
        rect.moveTo(10f, 20f)
        val child = SGraphyItem(rect)
        child.moveTo(1f, 2f)
        // Mapping adds positions up the parent chain: the child's (1, 2) plus the rect's (10, 20)
        // puts the child's origin at (11, 22).
        assertEquals(PointF(15f, 25f), rect.mapToScene(5f, 5f))
        assertEquals(PointF(5f, 5f), rect.mapFromScene(PointF(15f, 25f)))
        assertEquals(PointF(11f, 22f), child.mapToScene(PointF(0f, 0f)))
        assertEquals(PointF(-11f, -22f), child.mapFromScene(0f, 0f))
    }

    @Test
    fun followItem() {
        val rect = scene.addRectItem(0f, 0f, 10f, 10f)
        val moves = ArrayList<PointF>()
        rect.posListener = object : SGraphyItemPosListener {
            override fun onMoveTo(x: Float, y: Float) {
                moves.add(PointF(x, y))
            }
        }
        rect.moveTo(3f, 4f)
        // Both of the next two calls target (5, 6), and only one notification for (5, 6) is
        // expected.
        rect.pos = PointF(5f, 6f)
        rect.moveTo(PointF(5f, 6f))
        assertEquals(listOf(PointF(3f, 4f), PointF(5f, 6f)), moves)
    }

    @Test
    fun repaintLater() {
        val rect = scene.addRectItem(0f, 0f, 10f, 10f)
        // Counts the log lines under the scene class tag whose message is update.
        val updates = { ShadowLog.getLogsForTag(SGraphyScene::class.java.name).count { it.msg == "update" } }
        ShadowLog.clear()
        rect.postInvalidateDelayed(500)
        assertEquals(0, updates())
        Thread.sleep(100)
        assertEquals(0, updates())
        val end = System.currentTimeMillis() + 2000
        // Polls for up to 2 s rather than sleeping a fixed time, then expects exactly one update.
        while (updates() == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(1, updates())
    }
}
