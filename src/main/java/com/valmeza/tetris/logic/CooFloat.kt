package com.valmeza.tetris.logic

/**
 * Float counterpart of Coo: * scales both axes and + adds an offset componentwise.
 */
data class CooFloat(val x: Float, val y: Float) {

    operator fun times(n: Float): CooFloat {
        return CooFloat(x * n, y * n)
    }

    operator fun plus(offset: CooFloat): CooFloat {
        return CooFloat(x + offset.x, y + offset.y)
    }
}
