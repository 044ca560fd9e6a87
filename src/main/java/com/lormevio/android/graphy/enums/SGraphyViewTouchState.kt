/*
 * Two touch states for SGraphyView: NoneState and ZoomState.
 */
package com.lormevio.android.graphy.enums

enum class SGraphyViewTouchState {
    NoneState,
    ZoomState
}
