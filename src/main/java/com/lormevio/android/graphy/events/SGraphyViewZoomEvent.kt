/*
 * Carries a view and a scale; the view tests receive it from EventBus after pinching.
 */
package com.lormevio.android.graphy.events

import com.lormevio.android.graphy.SGraphyView

class SGraphyViewZoomEvent(val view: SGraphyView, val scale: Float)
