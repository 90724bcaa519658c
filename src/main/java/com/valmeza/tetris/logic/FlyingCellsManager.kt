/*
 * Animates single cells thrown off the board as simple projectiles. createFlyingCell builds a
 * 0.9-sized quad with the figure type's material, gives it a random downward launch, attaches it
 * to sceneNode and tracks it. updateFlyingCells must run every frame with elapsed seconds to apply
 * gravity, move each cell and detach those older than 3 s or below y −10. cleanup detaches and
 * forgets all cells at once.
 */
package com.valmeza.tetris.logic

import com.valmeza.tetris.logic.dto.FlyingCell
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.ui.MaterialStore
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.shape.Quad
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FlyingCellsManager(
    private val sceneNode: Node,
    private val materialStore: MaterialStore
) {

    companion object {
        val log: Logger = LoggerFactory.getLogger(Companion::class.java)
    }

    // Store active flying cells
    private val flyingCells: MutableList<FlyingCell> = mutableListOf()

    // Physics constants
    private val maxFlyingCellLifetime = 3.0f // Maximum lifetime of flying cells in seconds
    private val gravity = Vector3f(0f, -9.8f, 0f) // Gravity affecting cells

    fun createFlyingCell(x: Int, y: Int, figureType: FigureType) {
        val cellShape = Quad(0.9f, 0.9f)
        // The name joins the grid position and the creation time in milliseconds.
        val cellGeom = Geometry("flying_cell_${x}_${y}_${System.currentTimeMillis()}", cellShape)

        cellGeom.material = materialStore.getMaterial(figureType)

        // The 0.05 offset centers the 0.9 quad inside its unit grid cell, leaving equal margins.
        val position = Vector3f(x + 0.05f, y + 0.05f, 0f)
        cellGeom.localTranslation = position

        //direction to the bottom: -90
        //left-bottom: -135
        //right-bottom: -45
        //degree can be from -45 to -135
        val angle = (Random.nextFloat() * 90f - 135f)
        // Speed ranges from 2 to 5 units per second; with angle −90 the cell falls straight down.
        val velocityStrength = 2.0f + Random.nextFloat() * 3.0f
        // Example: angle −135 and speed 4 give a velocity of about (−2.83, −2.83), down and to the
        // left.
        val velocityX = cos(Math.toRadians(angle.toDouble())).toFloat() * velocityStrength
        val velocityY = sin(Math.toRadians(angle.toDouble())).toFloat() * velocityStrength
        val velocity = Vector3f(velocityX, velocityY, 0f)

        // The cell keeps its own copy of the start position, which the update loop changes in
        // place.
        val cell = FlyingCell(position.clone(), velocity, cellGeom)
        sceneNode.attachChild(cellGeom)

        flyingCells.add(cell)

        log.debug("Created flying cell at ({}, {}) with velocity ({}, {})", x, y, velocityX, velocityY)
    }

    fun updateFlyingCells(deltaTime: Float) {
        val iterator = flyingCells.iterator()

        while (iterator.hasNext()) {
            val cell = iterator.next()

            cell.lifeTime += deltaTime

            // Apply gravity to velocity
            cell.velocity.addLocal(gravity.mult(deltaTime))

            // Update position
            cell.position.addLocal(cell.velocity.mult(deltaTime))
            cell.geometry.localTranslation = cell.position

            // Check if cell should be removed
            var remove = false

            // Remove if lifetime exceeded
            if (cell.lifeTime > maxFlyingCellLifetime) {
                remove = true
            }

            // Remove if fallen below the visible area (y < -10)
            if (cell.position.y < -10f) {
                remove = true
            }

            if (remove) {

                sceneNode.detachChild(cell.geometry)
                // Removing through the iterator lets the list shrink during the loop without a
                // ConcurrentModificationException.
                iterator.remove()
                log.debug("Removed flying cell after {} seconds at position {}", cell.lifeTime, cell.position)
            }
        }
    }

    fun cleanup() {
        for (cell in flyingCells) {
            sceneNode.detachChild(cell.geometry)
        }
        // Clearing after the detach loop keeps the list from changing while it is being iterated.
        flyingCells.clear()

        log.debug("Cleaned up all flying cells")
    }


    fun getActiveCellCount(): Int {
        return flyingCells.size
    }

}
