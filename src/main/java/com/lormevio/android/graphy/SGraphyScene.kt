/*
 * Keeps a tree of items under one hidden root node, paints that tree, and routes gesture events
 * into it. An item joins the scene by being parented to the root and leaves it when its parent is
 * cleared. While grabItem is null, gestures are handed to the root node. Once grabItem is set,
 * gestures go straight to that item instead. Before that, points are mapped into the item's
 * coordinates, and distances or velocities are divided by the scales along its path.
 */
package com.lormevio.android.graphy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log

import com.lormevio.android.base.extensions.adjusted
import com.lormevio.android.graphy.data.SLineF
import com.lormevio.android.graphy.enums.SGraphyItemFlag
import com.lormevio.android.graphy.items.SGraphyImageItem
import com.lormevio.android.graphy.items.SGraphyLineItem
import com.lormevio.android.graphy.items.SGraphyRectItem

open class SGraphyScene {
    companion object {
        private val TAG = SGraphyScene::class.java.name
    }

    /**
     * Built on first use with a back-reference to this scene and marked focusable. Every item
     * added through this class is parented to it.
     */
    private val rootNode: SGraphyItem by lazy {
        SGraphyItem().apply {
            this.scene = this@SGraphyScene
            this.flags.add(SGraphyItemFlag.ItemIsFocusable)
        }
    }

    /**
     * While non-null, every gesture handler skips the tree and addresses only this item.
     */
    var grabItem: SGraphyItem? = null

    var view: SGraphyView? = null

    /**
     * Painting is delegated entirely to the root node, passing the same rect on.
     */
    open fun drawScene(canvas: Canvas, rect: RectF) {
        rootNode.onPaint(canvas, rect)
    }

    /**
     * Default background fills the whole canvas white; subclasses may override.
     */
    open fun drawBackground(canvas: Canvas, rect: RectF) {
        canvas.drawColor(Color.WHITE)
    }

    /**
     * Empty hook that subclasses can override to paint over the scene.
     */
    open fun drawForeground(canvas: Canvas, rect: RectF) {

    }

    fun addItem(item: SGraphyItem) {
        // Membership is expressed only through the parent link; the scene keeps no list of its
        // own.
        item.parent = rootNode
    }

    fun addImageItem(image: Bitmap) : SGraphyImageItem {
        return SGraphyImageItem(image).also { addItem(it) }
    }

    fun addLineItem(line: SLineF) : SGraphyLineItem {
        return SGraphyLineItem(line).also { addItem(it) }
    }

    fun addLineItem(x1: Float, y1: Float, x2: Float, y2: Float) : SGraphyLineItem {
        return SGraphyLineItem(x1, y1, x2, y2).also { addItem(it) }
    }

    fun addRectItem(rect: RectF) : SGraphyRectItem {
        return SGraphyRectItem(rect).also { addItem(it) }
    }

    fun addRectItem(left: Float, top: Float, right: Float, bottom: Float) : SGraphyRectItem {
        return SGraphyRectItem(left, top, right, bottom).also { addItem(it) }
    }

    /**
     * Clearing the parent detaches the item, mirroring how addItem attaches it.
     */
    fun removeItem(item: SGraphyItem) {
        item.parent = null
    }

    fun worldRect() : RectF {
        // Starts as an empty rect, so with no children the result stays at all zeros.
        val rect = RectF()
        for(item in rootNode.children) {
            rect.union(item.boundingRect().adjusted(item.pos))
        }
        return rect
    }

    fun update() {
        Log.d(TAG, "update")
    }

    open fun onDown(e: SMotionEvent): Boolean {
        // A down event while grabbing is reported as consumed but never reaches the grabbed item.
        if(grabItem != null) {
            return true
        }
        return rootNode.onDown(e)
    }

    open fun onSingleTapUp(e: SMotionEvent): Boolean {
        if(grabItem != null) {
            val ie = toGrabItemMotionEvent(grabItem!!, e)
            return grabItem!!.onSingleTapUp(ie)
        }
        return rootNode.onSingleTapUp(e)
    }

    fun onShowPress(e: SMotionEvent): Boolean {
        if(grabItem != null) {
            val ie = toGrabItemMotionEvent(grabItem!!, e)
            // The item's own result is ignored, so this branch always returns true.
            grabItem!!.onShowPress(ie)
            return true
        }
        return rootNode.onShowPress(e)
    }

    open fun onLongPress(e: SMotionEvent): Boolean {
        if(grabItem != null) {
            val ie = toGrabItemMotionEvent(grabItem!!, e)
            return grabItem!!.onLongPress(ie)
        }
        return rootNode.onLongPress(e)
    }

    open fun onScroll(
        e1: SMotionEvent,
        e2: SMotionEvent,
        distanceX: Float,
        distanceY: Float): Boolean {
        if(grabItem != null) {
            val ie1 = toGrabItemMotionEvent(grabItem!!, e1)
            val ie2 = toGrabItemMotionEvent(grabItem!!, e2)
            // Worked example: a scroll of 30 with scales 2 and 3 on the path becomes 30 / 2 / 3 =
            // 5 in item units.
            val distance = toGrabItemDistance(grabItem!!, distanceX, distanceY)
            return grabItem!!.onScroll(ie1, ie2, distance.x, distance.y)
        }
        return rootNode.onScroll(e1, e2, distanceX, distanceY)
    }

    open fun onFling(
        e1: SMotionEvent,
        e2: SMotionEvent,
        velocityX: Float,
        velocityY: Float): Boolean {
        if(grabItem != null) {
            val ie1 = toGrabItemMotionEvent(grabItem!!, e1)
            val ie2 = toGrabItemMotionEvent(grabItem!!, e2)
            // Velocities are scaled by the same rule as distances.
            val velocity = toGrabItemDistance(grabItem!!, velocityX, velocityY)
            return grabItem!!.onFling(ie1, ie2, velocity.x, velocity.y)
        }
        return rootNode.onFling(e1, e2, velocityX, velocityY)
    }


    // Maps an event from scene coordinates into the grabbed item's coordinates.
    private fun toGrabItemMotionEvent(
        item: SGraphyItem, e: SMotionEvent): SMotionEvent {
        val se = SMotionEvent(e)
        // The scene-to-item matrix is carried on the event along with the mapped coordinates.
        se.matrix = item.scene2itemMattrix()
        val point = item.mapFromScene(se.x, se.y)
        se.x = point.x
        se.y = point.y

        return se
    }

    // Divides the distance by the scale of every item on the grabbed item's path.
    private fun toGrabItemDistance(item: SGraphyItem, distanceX: Float, distanceY: Float): PointF {
        val p = PointF(distanceX, distanceY)
        // Division commutes, so the order of the path does not change the result; a zero scale
        // yields infinity.
        item.itemPath().forEach {
            p.x /= it.scale.x
            p.y /= it.scale.y
        }
        return p
    }

}
