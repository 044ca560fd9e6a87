/*
 * A SurfaceView that draws an attached SGraphyScene on a background thread and lets the user pan
 * and pinch-zoom it. One transform links the two spaces, screen = scene * scale + pos:
 * mapFromScene and mapToScene apply it and its inverse, drawScene applies it to the canvas, and
 * gestures are converted to scene coordinates before being forwarded to the scene. The surface
 * callbacks start and stop the paint thread. Panning and zooming change pos and scale in place and
 * post move and zoom events on the default EventBus.
 */
package com.lormevio.android.graphy

import android.content.Context
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import com.lormevio.android.graphy.enums.SGraphyViewTouchState
import com.lormevio.android.graphy.events.SGraphyViewMoveEvent
import com.lormevio.android.graphy.events.SGraphyViewZoomEvent

import org.greenrobot.eventbus.EventBus

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 场景子视图
 * @param context 上下文
 * @param attrs 属性
 */
@Suppress("unused")
open class SGraphyView constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs), SurfaceHolder.Callback, View.OnTouchListener, GestureDetector.OnGestureListener,
    Runnable {
    companion object {
        private val TAG: String = SGraphyView::class.java.name
        /**
         * Fraction of the view that fitSceneToView leaves the scene filling; it lives in the
         * companion, so it is shared by every instance.
         */
        private var fitrate = 0.8f
    }

    val scene: SGraphyScene?
        get() = this.childScene
    var rotate: Float = 0.0f

    /**
     * 设置场景
     * @param scene 场景
     */
    fun setScene(scene: SGraphyScene?) {
        // Returns early for the same scene. Otherwise it clears the old scene's back reference
        // before setting the new one, so only the attached scene points at this view.
        if (this.childScene == scene) return
        this.childScene?.view = null
        scene?.view = this
        this.childScene = scene
    }

    /**
     * 是否可以缩放
     */
    var canZoom: Boolean = true

    /**
     * 缩放倍数
     */
    var scale: Float = 1.0f
        get() = field.coerceAtMost(maxScale).coerceAtLeast(minScale)
        set(value) {
            // The getter clamps into [minScale, maxScale] only on read, so the stored value can
            // lie outside. For example, setting 2e6 stores 2e6 but reads 1e6.
            field = value
            // The pan limits depend on scale, so they are recomputed on every change.
            moveRange()
        }

    /**
     * 最小缩放倍数
     */
    var minScale: Float = 1.0E-7f
        set(value) {
            // Keeps minScale from ever exceeding maxScale.
            field = value.coerceAtMost(maxScale)
        }

    /**
     * 最大缩放倍数
     */
    var maxScale: Float = 1.0E6f
        set(value) {
            // Keeps maxScale from ever falling below minScale.
            field = value.coerceAtLeast(minScale)
        }

    /**
     * 是否可以移动
     */
    var canMove: Boolean = true

    /**
     * 坐标
     */
    var pos: PointF = PointF(0.0f, 0.0f)
        get() {
            // Clamps the stored point in place on every read. Code that writes pos.x or pos.y
            // directly, as onScroll and scaleByPoint do, is brought back into [minPos, maxPos] at
            // the next read.
            field.x = field.x.coerceAtLeast(minPos.x).coerceAtMost(maxPos.x)
            field.y = field.y.coerceAtLeast(minPos.y).coerceAtMost(maxPos.y)

            return field
        }

    /**
     * 最小坐标
     */
    var minPos: PointF = PointF(-Float.MAX_VALUE, -Float.MAX_VALUE)

    /**
     * 最大坐标
     */
    var maxPos: PointF = PointF(Float.MAX_VALUE, Float.MAX_VALUE)

    /**
     * 触摸类型
     */
    private var touchState: SGraphyViewTouchState = SGraphyViewTouchState.NoneState

    /**
     * 是否正在绘制
     */
    private var isDrawing = false

    /**
     * 手势
     */
    private val gesture: GestureDetector by lazy { GestureDetector(this) }

    /**
     * 缩放距离
     */
    private var beforeLength = 0f

    /**
     * 缩放距离
     */
    private var afterLength = 0f

    /**
     * 绘制线程
     */
    private var paintThread: Thread? = null

    /**
     * 当前场景
     */
    private var childScene: SGraphyScene? = null

    /**
     * 初始化
     */
    init {
        Log.d(TAG, "init")

        initView()
    }

    /**
     * 适应 view 大小
     */
    fun fitSceneToView() {
        if (childScene == null) return

        val w: Float = width.toFloat()
        val h: Float = height.toFloat()
        val r: RectF = childScene!!.worldRect()
        val p = PointF(r.centerX(), r.centerY())
        // Example: a 1000x500 view and a 400x100 world rect give ratios 2.5 and 5. The smaller
        // one, times 0.8, gives scale 2. Before layout, width and height are 0, so the scale reads
        // back as minScale.
        val separateX: Float = w / r.width()
        val separateY: Float = h / r.height()

        setCenterPoint(p, min(separateX, separateY) * fitrate)
    }

    /**
     * 修改中心点坐标
     * @param pos 位置
     * @param scale 缩放倍率
     */
    fun setCenterPoint(pos: PointF, scale: Float? = null) {
        if (scale != null) this.scale = scale

        // Solves screen = scene * scale + pos so that the given scene point lands at the view
        // centre. Scale is assigned first because the formula reads the new value. Example: point
        // (10,20), scale 2, view 400x300 gives pos (180,110).
        this.pos = PointF(
            -pos.x * this.scale + width / 2f,
            -pos.y * this.scale + height / 2f
        )
    }

    /**
     * 计算可移动范围
     */
    fun moveRange() {
        if (childScene == null) return

        val w: Float = width.toFloat()
        val h: Float = height.toFloat()
        val r: RectF = childScene!!.worldRect()
        // The limits are the centred pos plus or minus half the scaled world size, so at most a
        // world edge can reach the view centre. Example: a world centred at 0 and 100 wide, scale
        // 2, view 400 wide gives x limits 100 and 300.
        minPos = PointF(
            -r.centerX() * scale + w / 2f - r.width() / 2f * scale,
            -r.centerY() * scale + h / 2f - r.height() / 2f * scale
        )
        maxPos = PointF(
            -r.centerX() * scale + w / 2f + r.width() / 2f * scale,
            -r.centerY() * scale + h / 2f + r.height() / 2f * scale
        )
    }

    /**
     * 画布创建
     * @param holder 场景
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        Log.d(TAG, "surfaceCreated")

        isDrawing = true
        paintThread = Thread(this)
        paintThread!!.start()
    }

    /**
     * 画布变化事件
     * @param holder 场景
     * @param format 格式
     * @param width 宽度
     * @param height 高度
     */
    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        Log.d(TAG, "surfaceChanged：width=$width, height=$height")
    }

    /**
     * 画布销毁
     * @param holder 场景
     */
    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        Log.d(TAG, "surfaceDestroyed")

        // Keeps a local reference because the field is cleared before the join. Clearing it ends
        // the run loop, interrupt wakes the sleep, and join blocks until drawing has stopped.
        val thread = paintThread
        paintThread!!.interrupt()
        paintThread = null
        thread?.join()
    }

    /**
     * 让场景坐标映射成位置坐标
     * @param x 坐标 x
     * @param y 坐标 y
     * @return 位置坐标
     */
    fun mapFromScene(x: Float, y: Float): PointF {
        return PointF(x * scale + pos.x, y * scale + pos.y)
    }

    /**
     * 让场景坐标映射成位置坐标
     * @param point 场景坐标
     * @return 位置坐标
     */
    fun mapFromScene(point: PointF): PointF {
        return mapFromScene(point.x, point.y)
    }

    /**
     * 让位置坐标映射成场景坐标
     * @param x 坐标 x
     * @param y 坐标 y
     * @return 场景坐标
     */
    fun mapToScene(x: Float, y: Float): PointF {
        return PointF((x - pos.x) / scale, (y - pos.y) / scale)
    }

    /**
     * 让位置坐标映射成场景坐标
     * @param point 位置坐标
     * @return 场景坐标
     */
    fun mapToScene(point: PointF): PointF {
        return mapToScene(point.x, point.y)
    }

    /**
     * SurfaceView 触摸事件
     * @param v View
     * @param event 触摸事件
     * @return Boolean
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        try {
            // The mask strips the pointer-index bits, so a second finger going down or up matches
            // ACTION_POINTER_DOWN/UP.
            return when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_POINTER_DOWN -> {
                    if (canZoom) {
                        touchState = SGraphyViewTouchState.ZoomState
                        // Records the finger spread that the first zoom step is measured against.
                        beforeLength = getDistance(event)
                    }
                    true
                }
                MotionEvent.ACTION_POINTER_UP -> {
                    touchState = SGraphyViewTouchState.NoneState
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (touchState == SGraphyViewTouchState.ZoomState && canZoom) {
                        // Pinch moves bypass the gesture detector, so a pinch does not also
                        // scroll.
                        return viewZoom(event)
                    }
                    gesture.onTouchEvent(event)
                }
                else -> {
                    gesture.onTouchEvent(event)
                }
            }
        } catch (e: Exception) {}
        // Reached only when an exception was swallowed; the event is still reported as consumed.
        return true
    }

    /**
     * 手势事件
     * @param e MotionEvent
     */
    override fun onShowPress(e: MotionEvent) {
        childScene?.onShowPress(toSceneMotionEvent(e))
    }

    /**
     * 手势事件
     * @param e MotionEvent
     */
    override fun onDown(e: MotionEvent): Boolean {
        childScene?.onDown(toSceneMotionEvent(e))
        return true
    }

    /**
     * 手势事件
     * @param e MotionEvent
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        childScene?.onSingleTapUp(toSceneMotionEvent(e))
        return true
    }

    /**
     * 手势事件
     * @param e MotionEvent
     */
    override fun onLongPress(e: MotionEvent) {
        childScene?.onLongPress(toSceneMotionEvent(e))
    }

    /**
     * 手势事件
     * @param e1 MotionEvent
     * @param e2 MotionEvent
     * @param distanceX Float
     * @param distanceY Float
     */
    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (childScene == null) return true
        // The scene gets the scroll first, with distances divided by scale to put them in scene
        // units. If it consumes the scroll, the view does not pan.
        if (childScene!!.onScroll(toSceneMotionEvent(e1), toSceneMotionEvent(e2), distanceX / scale, distanceY / scale)) return true
        if (canMove) {
            // distanceX/Y are the previous position minus the current one, so subtracting moves
            // the content with the finger. The clamp applies at the next read of pos.
            pos.x -= distanceX
            pos.y -= distanceY

            EventBus.getDefault().post(SGraphyViewMoveEvent(this, pos.x, pos.y))
        }
        return true
    }

    /**
     * 手势事件
     * @param e1 MotionEvent
     * @param e2 MotionEvent
     * @param velocityX Float
     * @param velocityY Float
     */
    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        childScene?.onFling(toSceneMotionEvent(e1), toSceneMotionEvent(e2), velocityX / scale, velocityY / scale)
        return true
    }

    /**
     * 绘制线程
     */
    override fun run() {
        var canvas: Canvas?

        while (paintThread != null) {
            // Stops once surfaceDestroyed clears or interrupts the thread; a null reference also
            // counts as stop.
            if (paintThread?.isInterrupted ?: true) break

            canvas = null
            try {
                // Limits redraws to about ten per second; the interrupt from surfaceDestroyed cuts
                // this sleep short.
                Thread.sleep(100)
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    synchronized(holder) {
                        drawScene(canvas)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Posts the canvas even when drawing threw, so the surface is never left locked.
                if (canvas != null) holder.unlockCanvasAndPost(canvas)
            }
        }
    }

    /**
     * 绘制场景
     * @param canvas 画布
     */
    open fun drawScene(canvas: Canvas) {
        canvas.save()
        childScene?.drawBackground(canvas, RectF())
        canvas.restore()

        // Translate comes before scale, so a scene point p lands at p * scale + pos, matching
        // mapFromScene. Background and foreground are drawn untransformed, in view coordinates.
        canvas.save()
        canvas.translate(pos.x, pos.y)
        canvas.scale(scale, scale)
        childScene?.drawScene(canvas, RectF())
        canvas.restore()

        canvas.save()
        childScene?.drawForeground(canvas, RectF())
        canvas.restore()
    }

    /**
     * 缩放
     * @param zoom 缩放比率
     * @param midPoint 屏幕位置
     */
    @Suppress("NAME_SHADOWING")
    fun scaleByPoint(zoom: Float, midPoint: PointF) {
        var zoom = zoom
        // Clamps zoom so that scale lands exactly on a limit, and the pos adjustment uses the zoom
        // actually applied.
        if (scale * zoom >= maxScale) {
            zoom = maxScale / scale
            scale = maxScale
        } else if (scale * zoom <= minScale) {
            zoom = minScale / scale
            scale = minScale
        } else {
            scale *= zoom
        }
        // Keeps the scene point under midPoint fixed on screen. Example: scale 1, pos 0, zoom 2,
        // mid 100 gives pos -100, and scene point 100 still maps to 2 * 100 - 100 = 100.
        pos.x = midPoint.x - (midPoint.x - pos.x) * zoom
        pos.y = midPoint.y - (midPoint.y - pos.y) * zoom
        EventBus.getDefault().post(SGraphyViewZoomEvent(this, scale))
        EventBus.getDefault().post(SGraphyViewMoveEvent(this, pos.x, pos.y))
    }

    /**
     * 初始化 view
     */
    private fun initView() {
        holder.addCallback(this)
        holder.setFormat(PixelFormat.TRANSPARENT)
        isFocusable = true
        isFocusableInTouchMode = true
        this.setOnTouchListener(this)
    }

    /**
     * 视图缩放
     * @param event MotionEvent
     * @return Boolean
     */
    private fun viewZoom(event: MotionEvent): Boolean {
        if (touchState == SGraphyViewTouchState.ZoomState) {
            afterLength = getDistance(event)
            val gapLength = afterLength - beforeLength
            // Ignores spread changes of 5 px or less as jitter, and skips a zero start distance to
            // avoid dividing by it. Example: a spread going from 200 to 250 gives zoom 1.25.
            if (abs(gapLength) > 5f && beforeLength != 0f) {
                val tempScale = afterLength / beforeLength
                val p: PointF = getMiddlePoint(event)
                scaleByPoint(tempScale, p)
                // The new spread becomes the baseline, so each step zooms relative to the previous
                // one.
                beforeLength = afterLength
            }
        }
        return true
    }

    /**
     * 取两点距离
     * @param event MotionEvent
     * @return Float
     */
    private fun getDistance(event: MotionEvent): Float {
        // Uses only pointers 0 and 1; any further fingers are ignored.
        val x = (event.getX(0) - event.getX(1)).toDouble()
        val y = (event.getY(0) - event.getY(1)).toDouble()
        return sqrt(x * x + y * y).toFloat()
    }

    /**
     * 取多点的中心位置
     * @param event MotionEvent
     * @return PointF
     */
    private fun getMiddlePoint(event: MotionEvent): PointF {
        return PointF((event.getX(1) + event.getX(0)) / 2f, (event.getY(1) + event.getY(0)) / 2)
    }

    /**
     * 转换为场景触摸事件
     * @param e MotionEvent
     * @return SMotionEvent
     */
    private fun toSceneMotionEvent(e: MotionEvent): SMotionEvent {
        // viewX/viewY keep the raw view position from the constructor, while x/y are replaced by
        // the scene position.
        val se = SMotionEvent(e)
        val p = mapToScene(e.x, e.y)

        se.x = p.x
        se.y = p.y

        return se
    }
}
