/*
 * Keeps the box's type in one mutable int; setType accepts any value, and reset restores 0.
 */
package com.norbelix

/** The box that the arrows must be pushed together in. Its type: 0 plain, 1 ends the game when hit, 2 scores two and takes back a miss. */
class GameBox {
    private var boxType = 0

    fun getType(): Int = boxType

    fun setType(type: Int) {
        boxType = type
    }

    fun reset() {
        boxType = 0
    }
}
