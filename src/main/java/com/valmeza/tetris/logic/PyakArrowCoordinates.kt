package com.valmeza.tetris.logic

import com.jme3.math.Vector3f

class PyakArrowCoordinates {

    var width = 6.0f
    var height = 10.0f
    var headHeight = 6.0f
    var headWidth = 3.0f

    /**
     * Scales all sizes so that body plus head is [height] tall.
     */
    fun setTotalHeight(height: Float) {
        // Computed from the old sizes before any are changed. Defaults: 10 + 6 = 16, so
        // setTotalHeight(8) halves everything to width 3, height 5, headHeight 3, headWidth 1.5. A
        // current total of zero divides by zero.
        val coeff = height / (this.height + headHeight)
        width *= coeff
        this.height *= coeff
        headHeight *= coeff
        headWidth *= coeff
    }

    /**
     * Coordinates of an arrow pointing up, with its base on `y = 0` centered on `x = 0`
     * and its tip at `(0, height + headHeight)`. Points go counter-clockwise.
     */
    fun genArrowLowLevel(): Array<FloatArray> {
        val ret: MutableList<FloatArray> = ArrayList()

        // main rectangle
        ret.add(floatArrayOf(-width / 2, 0f))
        ret.add(floatArrayOf(width / 2, 0f))
        ret.add(floatArrayOf(width / 2, height))

        // triangle head
        ret.add(floatArrayOf(width / 2 + headWidth, height))
        ret.add(floatArrayOf(0f, height + headHeight))
        ret.add(floatArrayOf(-(width / 2 + headWidth), height))

        // This point and the next close the outline. The last point repeats the first, giving 8
        // points for 7 corners.
        ret.add(floatArrayOf(-width / 2, height))

        // main rectangle
        ret.add(floatArrayOf(-width / 2, 0f))

        return ret.toTypedArray()
    }

    /**
     * Coordinates of an arrow whose tail comes from the left at `x = -height`
     * and turns to point up. Points go counter-clockwise.
     */
    fun genTurnedArrowLowLevel(): Array<FloatArray> {
        val ret: MutableList<FloatArray> = ArrayList()

        // main rectangle
        ret.add(floatArrayOf(-height, -width / 2))
        ret.add(floatArrayOf(width / 2, -width / 2))
        ret.add(floatArrayOf(width / 2, height))

        // triangle head
        ret.add(floatArrayOf(width / 2 + headWidth, height))
        ret.add(floatArrayOf(0f, height + headHeight))
        ret.add(floatArrayOf(-(width / 2 + headWidth), height))

        ret.add(floatArrayOf(-width / 2, height))

        // main rectangle
        ret.add(floatArrayOf(-width / 2, width / 2))
        ret.add(floatArrayOf(-height, width / 2))
        // Repeats the first point so the outline is closed.
        ret.add(floatArrayOf(-height, -width / 2))
        return ret.toTypedArray()
    }

    /**
     * Lifts the 2D points into the XY plane at z = 0, making a new Vector3f for each point.
     */
    fun genTurnedArrow(): List<Vector3f> {
        val lowLevel = genTurnedArrowLowLevel()
        val ret: MutableList<Vector3f> = ArrayList(lowLevel.size)
        for (point in lowLevel) {
            ret.add(Vector3f(point[0], point[1], 0f))
        }
        return ret
    }

    fun genArrow(): List<Vector3f> {
        val lowLevel = genArrowLowLevel()
        val ret: MutableList<Vector3f> = ArrayList(lowLevel.size)
        for (point in lowLevel) {
            ret.add(Vector3f(point[0], point[1], 0f))
        }
        return ret
    }

    /**
     * Moves the given points in place so that their bounding box is centered on the origin.
     */
    fun centerIt(list: List<Vector3f>): List<Vector3f> {
        // Throws on an empty list. The input vectors are shifted in place, and the returned list
        // holds those same objects. With default sizes the plain arrow spans x -6..6 and y 0..16,
        // so every point moves down by 8.
        val minX = list.minOf { it.x }
        val maxX = list.maxOf { it.x }
        val minY = list.minOf { it.y }
        val maxY = list.maxOf { it.y }
        val centerX = (minX + maxX) / 2f
        val centerY = (minY + maxY) / 2f
        val ret: MutableList<Vector3f> = ArrayList(list.size)
        for (p in list) {
            p.x -= centerX
            p.y -= centerY
            ret.add(p)
        }
        return ret
    }
}
