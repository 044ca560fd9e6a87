/*
 * Capabilities an item can hold in its flags set: movable and focusable.
 */
package com.lormevio.android.graphy.enums

enum class SGraphyItemFlag {
    ItemIsMovable,
    ItemIsFocusable
}
