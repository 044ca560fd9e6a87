/*
 * Mutable line segment from (x1, y1) to (x2, y2), drawn by SGraphyLineItem.
 */
package com.lormevio.android.graphy.data

class SLineF(var x1: Float, var y1: Float, var x2: Float, var y2: Float)
