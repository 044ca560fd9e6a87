/*
 * Implements a node of a 2D scene graph: each item holds a position, scale, rotation and z-order
 * relative to its parent, and keeps its parent's children list sorted by descending zOrder.
 * Drawing runs top-down through onPaint, which translates the canvas to each visible child's pos
 * before recursing. Gesture handlers convert the event with toChildMotionEvent and offer it to
 * each visible child whose contains accepts the point, stopping at the first child that returns
 * true. Focus and dragging are tracked in companion fields shared by every item, so only one item
 * holds focus or is dragged at a time.
 */
package com.lormevio.android.graphy

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import com.lormevio.android.graphy.enums.SGraphyItemFlag
import com.lormevio.android.graphy.listeners.SGraphyItemPosListener
import com.lormevio.android.graphy.utils.MatrixTools
import org.jetbrains.anko.doAsync
import java.util.EnumSet

open class SGraphyItem(parent: SGraphyItem? = null) {
    /**
     * Setting parent removes this item from the old parent's children, adds it to the new parent's
     * children and re-sorts them so the highest zOrder comes first; assigning the current parent
     * does nothing.
     */
    var parent: SGraphyItem? = parent
        set(value) {
            if (field == value) return

            field?.children?.remove(this)
            field = value
            field?.let {
                it.children.add(this)
                it.children.sortByDescending { it.zOrder }
            }

            invalidate()
        }
    val children = ArrayList<SGraphyItem>()

    /**
     * The backing field only matters on a root item, because for any item with a parent the getter
     * returns the parent's scene recursively.
     */
    var scene: SGraphyScene? = null
        get() = if (parent != null) {
            parent!!.scene
        } else {
            field
        }


    var pos: PointF = PointF(0f, 0f)
        set(value) {
            // PointF equality compares coordinates, so assigning an equal point skips the repaint
            // and the listener call, and mutating the current point in place bypasses this setter
            // entirely.
            if (field == value) return

            field = value
            invalidate()
            posListener?.onMoveTo(field.x, field.y)
        }

    var posListener :SGraphyItemPosListener? = null

    var zOrder: Float = 0f
        set(value) {
            if (field == value) return

            field = value
            // Re-sorting keeps the parent's children in descending zOrder, the order that onPaint
            // and the event handlers depend on.
            parent?.let { it.children.sortByDescending { it.zOrder } }

            invalidate()
        }

    var scale: PointF = PointF(1f, 1f)
    var rotate: Float = 0f

    /**
     * When isTransform is false, toChildMotionEvent and scene2itemMattrix both append a uniform
     * scale by _inverseScale after the item's own transform.
     */
    var isTransform: Boolean = true
    var _inverseScale: Float = 1f

    var flags: EnumSet<SGraphyItemFlag> = EnumSet.noneOf(SGraphyItemFlag::class.java)

    var isVisible: Boolean = true
        set(value) {
            if (field == value) return

            field = value
            invalidate()
        }


    var focus = false
        set(value) {
            // Items without ItemIsFocusable ignore every assignment, including clearing focus.
            if (!flags.contains(SGraphyItemFlag.ItemIsFocusable)) return

            if (field == value) return
            field = value

            // Only one item holds the focus at a time
            if (field) {
                // The previous holder's onLostFocus runs before this item's onGetFocus.
                currentFocusItem?.focus = false
                onGetFocus()
                currentFocusItem = this
            } else {
                onLostFocus()
                if (currentFocusItem == this)
                    currentFocusItem = null
            }
        }

    val focusItem: SGraphyItem?
        get() = currentFocusItem

    var isSelected = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    open fun boundingRect(): RectF {
        return RectF()
    }

    /**
     * The whole scene is updated regardless of rect, and nothing happens while the item has no
     * scene.
     */
    fun invalidate(rect: RectF = RectF()) {
        if (scene != null)
            scene!!.update();
    }

    fun postInvalidateDelayed(delayed:Long){
        // Anko's doAsync runs the sleep on a background thread, so invalidate is called off the
        // caller's thread.
        doAsync {
            Thread.sleep(delayed)
            invalidate()
        }
    }

    fun hide() {
        isVisible = false
    }

    fun show() {
        isVisible = true
    }

    fun moveTo(pos: PointF) {
        this.pos = pos
    }

    fun moveTo(x: Float, y: Float) {
        this.pos = PointF(x, y)
    }

    fun mapFromScene(x: Float, y: Float): PointF {
        // Matrix.invert writes into m only when the matrix is invertible; with a zero scale it
        // returns false and m stays the forward matrix.
        val m = scene2itemMattrix()
        m.invert(m)
        return MatrixTools.matrixTransform(m, x, y)
    }

    fun mapFromScene(point: PointF): PointF {
        return mapFromScene(point.x, point.y);
    }

    fun mapToScene(x: Float, y: Float): PointF {
        // A root item's coordinates are scene coordinates, so the point is returned unchanged.
        if (parent == null)
            return PointF(x, y);

        val m = scene2itemMattrix();
        return MatrixTools.matrixTransform(m, x, y)
    }

    fun mapToScene(point: PointF): PointF {
        return mapToScene(point.x, point.y);
    }

    /**
     * Recursion builds the list root first and this item last, which is the order
     * scene2itemMattrix composes transforms in.
     */
    fun itemPath(): MutableList<SGraphyItem> {
        if (parent != null) {
            val list = parent!!.itemPath();
            list.add(this)
            return list;
        } else {
            return mutableListOf(this)
        }
    }


    /**
     * An empty RectF contains no point, so an item that does not override boundingRect or contains
     * is never hit.
     */
    open fun contains(x: Float, y: Float): Boolean {
        return boundingRect().contains(x, y)
    }

    fun contains(point: PointF): Boolean {
        return contains(point.x, point.y)
    }

    open fun onPaint(canvas: Canvas, rect: RectF) {
        // The item draws itself before its children, so children appear on top.
        onDraw(canvas)

        // Paint the children in reverse list order
        for (i in 1..children.size) {
            // Children are sorted by descending zOrder, so walking from the end paints the lowest
            // first; zOrders [3, 1] paint 1, then 3 on top.
            val item = children[children.size - i];

            if (!item.isVisible)
                continue

            try {
                // Only the child's pos is applied to the canvas, and save/restore confines that
                // translation to the child's subtree; an exception from one child is printed and
                // the loop moves on.
                canvas.save()
                canvas.translate(item.pos.x, item.pos.y)
                item.onPaint(canvas, rect)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                canvas.restore()
            }
        }
    }

    open fun onDraw(canvas: Canvas) {

    }

    open fun onGetFocus(){

    }

    open fun onLostFocus() {

    }

    open fun onDown(e: SMotionEvent): Boolean {
        // Children are tried highest zOrder first, matching what is painted on top.
        for (item in children) {
            if (!item.isVisible)
                continue;

            val ce = toChildMotionEvent(item, e)
            if (item.contains(ce.x, ce.y)) {
                if (item.onDown(ce)) {
                    return true;
                }
            }
        }


        // If no child consumes the press, a focusable item takes focus and consumes it.
        return if (flags.contains(SGraphyItemFlag.ItemIsFocusable)) {
            focus = true
            true
        }else{
            false
        }
    }

    open fun onSingleTapUp(e:SMotionEvent):Boolean {
        Log.d(TAG, "onSingleTapUp： releaseItem")
        // Clearing the selection and the scene's grab dereferences scene with !!, so this handler
        // throws on an item without a scene.
        releaseItem()
        for (item in children) {
            if (!item.isVisible)
                continue

            var ce = toChildMotionEvent(item, e)
            if (item.contains(ce.x, ce.y)) {
                if (item.onSingleTapUp(ce)) {
                    return true
                }
            }
        }

        return false
    }

    open fun onShowPress(e:SMotionEvent):Boolean {
        Log.d(TAG, "onShowPress： releaseItem")
        for (item in children) {
            if (!item.isVisible)
                continue

            var ce = toChildMotionEvent(item, e)
            if (item.contains(ce.x, ce.y)) {
                if (item.onShowPress(ce)) {
                    return true
                }
            }
        }

        return false
    }

    open fun onLongPress(e: SMotionEvent): Boolean {
        Log.d(TAG, "onLongPress： releaseItem")
        releaseItem()

        for (item in children) {
            if (!item.isVisible)
                continue;

            val ce = toChildMotionEvent(item, e)
            if (item.contains(ce.x, ce.y)) {
                if (item.onLongPress(ce)) {
                    return true;
                }
            }
        }

        return false;
    }

    open fun onScroll(e1: SMotionEvent, e2: SMotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // For the current drag target the move is distance times scale, subtracted; pos (10,10),
        // distance (5,-2) and scale (2,2) give (0,14).
        if (flags.contains(SGraphyItemFlag.ItemIsMovable) && currentMoveItem == this) {
            moveTo(pos.x - distanceX * scale.x, pos.y - distanceY * scale.y)
            return true
        } else {
            for (item in children) {
                if (!item.isVisible)
                    continue

                var ce1 = toChildMotionEvent(item, e1)
                var ce2 = toChildMotionEvent(item, e2)
                if (item.contains(ce2.x, ce2.y)) {
                    // Distances are divided by the child's scale to express them in the child's
                    // units.
                    if (item.onScroll(ce1, ce2, distanceX / item.scale.x, distanceY / item.scale.y))
                        return true
                }
            }

            // When no child takes the scroll and nothing is being dragged, this movable item
            // becomes the target, so the first scroll only grabs it and movement starts with the
            // next one.
            if (flags.contains(SGraphyItemFlag.ItemIsMovable) && currentMoveItem == null) {
                grabItem(this)
                currentMoveItem = this
                return true
            }
        }

        return false
    }

    open fun onFling(e1: SMotionEvent, e2: SMotionEvent, velocityX: Float, velocityY: Float): Boolean {
        Log.d(TAG, "onFling： releaseItem")
        // A fling ends any grab before it is passed to the children.
        releaseItem()

        for (item in children) {
            if (!item.isVisible)
                continue

            var ce1 = toChildMotionEvent(item, e1)
            var ce2 = toChildMotionEvent(item, e2)
            if (item.contains(ce2.x, ce2.y)) {
                if (item.onFling(ce1, ce2, velocityX / item.scale.x, velocityY / item.scale.y))
                    return true
            }
        }

        return false
    }

    private fun grabItem(item:SGraphyItem){
        Log.d(TAG, "grabItem")
        // Selection is set on this item, while the scene is told to grab the argument.
        isSelected = true
        scene!!.grabItem = item
    }

    private fun releaseItem(){
        isSelected = false
        currentMoveItem = null
        scene!!.grabItem = null
    }

    companion object {
        private val TAG = SGraphyItem::class.java.name
        /**
         * Shared by all items in the process, so only one item can be the drag target or hold
         * focus at a time.
         */
        private var currentMoveItem: SGraphyItem? = null
        private var currentFocusItem : SGraphyItem? = null

        fun toChildMotionEvent(child: SGraphyItem, e: SMotionEvent): SMotionEvent {
            // The copy's matrix gets the child's translate, scale and rotation about the origin
            // appended, then the original point is mapped through e's matrix and back through the
            // copy's inverse; pos (10,0), scale 2, rotation 0 and point (5,5) give (-7.5,2.5).
            var ce = SMotionEvent(e)
            ce.matrix.postTranslate(child.pos.x, child.pos.y)
            ce.matrix.postScale(child.scale.x, child.scale.y)
            ce.matrix.postRotate(child.rotate, 0f, 0f)
            if (!child.isTransform) {
                ce.matrix.postScale(child._inverseScale, child._inverseScale)
            }

            val m = Matrix()
            ce.matrix.invert(m)
            m.preConcat(e.matrix)
            val pos = MatrixTools.matrixTransform(m, e.x, e.y)
            ce.x = pos.x
            ce.y = pos.y
            return ce
        }

    }

    /**
     * Post-concatenation applies each deeper item's translate, scale and rotate after those of its
     * ancestors, walking from the root down to this item.
     */
    fun scene2itemMattrix(): Matrix {
        val m = Matrix()
        val list = itemPath()

        for (item in list) {
            m.postTranslate(item.pos.x, item.pos.y)
            m.postScale(item.scale.x, item.scale.y)
            m.postRotate(item.rotate)

            if (!item.isTransform) {
                m.postScale(item._inverseScale, item._inverseScale)
            }
        }

        return m
    }
}
