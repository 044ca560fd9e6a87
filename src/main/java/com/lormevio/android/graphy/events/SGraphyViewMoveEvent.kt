/*
 * Carries a view and a position; the view tests receive it from EventBus after panning.
 */
package com.lormevio.android.graphy.events

import com.lormevio.android.graphy.SGraphyView

class SGraphyViewMoveEvent(val view: SGraphyView, val x: Float, val y: Float)
