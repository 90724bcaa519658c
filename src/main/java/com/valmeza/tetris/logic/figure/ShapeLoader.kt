/*
 * Loads figure definitions from classpath text files, one file per figure type. Each file holds
 * rotation masks written as rows of characters, with blank lines between masks. loadFigures looks
 * each type up in a map in the companion object, so the map is shared by all instances and each
 * file is parsed only once. load itself always rereads the file.
 */
package com.valmeza.tetris.logic.figure

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ShapeLoader {
    val log: Logger = LoggerFactory.getLogger(ShapeLoader::class.java)

    fun loadFigures(types: List<FigureType>): List<FigureThe> {
        return try {
            types.map {
                loadCached(it)
            }.toList()
        } catch (e: Exception) {
            // Logs and rethrows, so one missing resource fails the whole call and no partial list
            // is returned.
            log.error("loadFigures: error: ${e.message}", e)
            throw e
        }
    }

    private fun loadCached(type: FigureType): FigureThe {
        return figureCache[type] ?: load(type).also { figureCache[type] = it }
    }


    fun load(type: FigureType): FigureThe {
        val resName = "/figures/${type.name}.txt"
        log.info("resName: {}", resName)
        // A missing file stops loading with a RuntimeException that names the type.
        val rc = this.javaClass.getResource(resName) ?: throw RuntimeException("not loaded figure: ${type.name}")
        val shapes = arrayListOf<FigureShape>()

        val lst = rc.readText().split(LINE_ENDING)
        log.debug("lines: ${lst.size}")
        var currShape: FigureShapeB = arrayListOf()
        // Carriage returns are stripped, so files with CRLF endings parse the same as files with
        // LF endings.
        lst.map { it.replace("\r", "") }
            .forEach { line ->
                if (line.isEmpty() && currShape.isNotEmpty()) {
                    shapes += FigureShape(currShape)
                    currShape = arrayListOf()
                    return@forEach
                }

                // Each character becomes one cell, and only '0' is filled, so "..0." gives false,
                // false, true, false.
                line.toCharArray().map { it == MSK_TRUE }.let { currShape.add(it) }
            }
//        check last shape. it may not have last empty line
        if (currShape.isNotEmpty() && currShape.size == MSK_SIZE) {
            shapes += FigureShape(currShape)
        }

        log.info("loaded figure: {}, with shapes: {}", type, shapes.size)
        return FigureThe(type, shapes)
    }

    companion object {
        val MSK_FALSE = '.'
        val MSK_TRUE = '0'
        val MSK_SIZE = 4
        val LINE_ENDING = "\n"
        val figureCache = mutableMapOf<FigureType, FigureThe>()
    }
}

fun main() {
    val l = ShapeLoader()
    l.loadFigures(
        listOf(
            FigureType.HERO, FigureType.BLUE_RICKY, FigureType.CLEVELAND_Z, FigureType.ORANGE_RICKY,
            FigureType.RHODE_ISLAND_Z,FigureType.SMASHBOY, FigureType.TEEWEE
        )
    )
}
