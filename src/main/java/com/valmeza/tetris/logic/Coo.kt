package com.valmeza.tetris.logic

/**
 * Integer grid coordinate with scaling and offset operators, e.g. Coo(1,2) * 3 = Coo(3,6).
 */
data class Coo(val x: Int, val y: Int) {

    operator fun times(n: Int): Coo {
        return Coo(x * n, y * n)
    }

    operator fun plus(offset: Coo): Coo {
        return Coo(x + offset.x, y + offset.y)
    }
}
