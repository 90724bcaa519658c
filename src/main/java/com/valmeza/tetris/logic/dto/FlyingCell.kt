package com.valmeza.tetris.logic.dto

import com.jme3.math.Vector3f
import com.jme3.scene.Geometry

/**
 * A cell flying away.
 * Stores its current position, velocity, the Geometry to move and how long it has lived.
 */
data class FlyingCell(
    var position: Vector3f,
    var velocity: Vector3f,
    val geometry: Geometry, 
    var lifeTime: Float = 0f
)
