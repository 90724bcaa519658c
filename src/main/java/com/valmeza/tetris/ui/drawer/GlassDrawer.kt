package com.valmeza.tetris.ui.drawer

import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.CooFloat
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.GlassCell
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureShape
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.ui.MaterialStore
import com.valmeza.tetris.ui.controls.ControlSet
import com.jme3.material.Material
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.shape.Line
import com.jme3.scene.shape.Quad
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import org.slf4j.LoggerFactory
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Builds the scene for one glass under node: walls, grid, stack, the falling figure with its
 * landing projection, next-figure previews and a score legend. Inside node all coordinates are in
 * cells, with x to the right and y upward. node itself is scaled and placed in parent units.
 */
class GlassDrawer(
    private val node: Node,
    private val glass: Glass,
    private val materials: MaterialStore,
    private val size: Coo,
    private val isNetworkGame: Boolean = false,
    private val controlSet: ControlSet = ControlSet.NONE
) {

    private val theFigures = LinkedHashMap<FigureType, FigureThe>()
    private val log = LoggerFactory.getLogger(GlassDrawer::class.java)

    private val glassNode: Node = Node("glass_node")
    private val nextFigureNode: Node = Node("preview_node")

    /**
     * Property initializers and init blocks run in declaration order, so this default stands
     * before the init block below, where initDesktop or initAndroid replace it with the node's
     * cell scale.
     */
    var cellSize = 10.0f

    init {
        node.attachChild(glassNode)
        node.attachChild(nextFigureNode)
        // Lookups below use !!, so every figure type that gets drawn must appear in glass.figures.
        glass.figures.forEach { theFigures[it.type] = it }
        // At most one of these has an effect. On other platforms node is neither scaled nor moved.
        initDesktop()
        initAndroid()
    }

    private fun initDesktop() {
        if (!isDesktop()) return

        cellSize = calculateCellSize()

        // The glass stands on the controls area. With controls 34% of the screen stays below it,
        // and calculateCellSize limits the glass to 66%, so it can reach the top. Without
        // controls, 10% below plus at most 80% leaves 10% at the top.
        val controlsHeight = if (controlSet != ControlSet.NONE) {
            size.y * 0.34f
        } else {
            size.y * 0.1f
        }

        val centerOffset = 0.1f * size.x

        // After scaling, one local unit is one cell. Translation is not scaled, so 0.5 * cellSize
        // below moves the glass by half a cell.
        node.scale(cellSize)
        node.setLocalTranslation(Vector3f(centerOffset, controlsHeight, 0f))

        val shift = 0.5f * cellSize

        // This replaces the translation set above.
        node.setLocalTranslation(Vector3f(centerOffset - shift, controlsHeight, 0f))
    }

    private fun initAndroid() {
        if (!isAndroid()) return

        cellSize = calculateCellSize()

        val controlsHeight = size.y * 0.34f
        val centerOffset = size.x * 0.05f

        node.scale(cellSize)
        val shift = 0.5f * cellSize
        node.setLocalTranslation(Vector3f(centerOffset - shift, controlsHeight, 0f))
    }

    /**
     * In cell units, _MIN_ is the inset between a cell's edge and its coloured quad and the
     * default border thickness. _CELL_INNER_ is what remains: 1 - 2 * 0.05 = 0.9.
     */
    private val _MIN_ = 0.05f
    private val _CELL_INNER_ = 1f - 2 * _MIN_

    private fun drawHorizontalLine(fromX: Float, toX: Float, yLevel: Float, mat: Material) {
        val w = toX - fromX
        val quad = Quad(w, 1 * 0.5f)
        val geometry = Geometry("horizontal $yLevel", quad)
        geometry.setMaterial(mat)
        geometry.setLocalTranslation(fromX, yLevel, 0f)
        glassNode.attachChild(geometry)
    }

    private fun drawVerticalLine(from: Float, to: Float, xLevel: Float, mat: Material) {
        val quad = Quad(1 * 0.5f, to - from)
        val geometry = Geometry("vertical $xLevel", quad)
        geometry.setMaterial(mat)
        geometry.setLocalTranslation(xLevel, from, 0f)
        glassNode.attachChild(geometry)
    }

    private fun drawNextFiguresCenterLine(from: Float, to: Float, xLevel: Float, mat: Material) {
        log.info("xLevel: {}", xLevel)
        val quad = Quad(1 * 0.1f, to - from)
        val geometry = Geometry("centerLine", quad)
        geometry.setMaterial(mat)

        geometry.setLocalTranslation(xLevel, from, 0f)
        // Detaching by name first makes repeated calls replace the line rather than stack copies.
        nextFigureNode.detachChildNamed("centerLine")
        nextFigureNode.attachChild(geometry)
    }

    private fun drawHorizontalCenterLineForFigure(figureIndex: Int, centerY: Float, leftX: Float, rightX: Float, mat: Material) {
        val quad = Quad(rightX - leftX, 1 * 0.1f)
        val geometry = Geometry("horizontalCenterLine$figureIndex", quad)
        geometry.setMaterial(mat)
        geometry.setLocalTranslation(leftX, centerY, 0f)
        nextFigureNode.detachChildNamed("horizontalCenterLine$figureIndex")
        nextFigureNode.attachChild(geometry)
    }

    private fun glassMaterial(): Material {
        return materials.byColor(ColorRGBA.White)
    }

    private fun glassGridMaterial(): Material {
        return materials.gridMaterial
    }

    private fun drawGrid() {
        if (glass.drawGrid) {
            val glassHeightFloat = glass.height.toFloat()
            val glassWidthFloat = glass.width.toFloat()
            val mat = glassGridMaterial()

            // No vertical grid line is drawn at x = width, where the right wall is.
            for (i in 0 until glass.width) {
                val xVal = i.toFloat()
                val geo = createLineGeometry(
                    "lineX_$i", mat, Vector3f(xVal, 0f, 0f), Vector3f(xVal, glassHeightFloat, 0f), _MIN_
                )
                geo.setLocalTranslation(xVal, 0f, 0f)
                glassNode.attachChild(geo)
            }
            // Horizontal lines run 0..height inclusive, so there are height + 1 of them.
            for (j in 0..glass.height) {
                val yVal = j.toFloat()
                val geo = createLineGeometry(
                    "lineY_$j", mat, Vector3f(0f, yVal, 0f), Vector3f(glassWidthFloat, yVal, 0f), _MIN_
                )
                geo.setLocalTranslation(0f, yVal, 0f)
                glassNode.attachChild(geo)
            }
        }
    }

    /**
     * Detaching every child also removes "fallingFigure" and "fallingProjection", so
     * drawGlassFigure has to run after each drawGlass call or the falling figure vanishes.
     */
    fun drawGlass() {
        glassNode.detachAllChildren()

        drawGrid()

        val glassWidthFloat = glass.width.toFloat()
        val glassHeightFloat = glass.height.toFloat()
        val mat = glassMaterial()

        // Walls are half a cell thick and sit outside the playfield. The floor spans y -0.5..0,
        // the left wall x -0.5..0 and the right wall x width..width + 0.5.
        drawHorizontalLine(-0.5f, glassWidthFloat, -0.5f, mat)
        drawVerticalLine(-0.5f, glassHeightFloat, -0.5f, mat)
        drawVerticalLine(-0.5f, glassHeightFloat, glassWidthFloat, mat)

        for (row in 0 until glass.height) {
            for (col in 0 until glass.width) {
                // currentStack is indexed [row][col]. The row becomes y, and y grows upward, so
                // row 0 is the bottom row.
                val glassCell = glass.currentStack[row][col]
                if (!glassCell.isEmpty() || DefGlassSizes.DBG_GLASS_GRAYS) {
                    drawCellInGlass(col, row, glassCell, "cell_${col}_$row")
                }
            }
        }
    }

    /**
     * The 0.9 quad is inset by _MIN_ on each side so adjacent cells keep a gap. Faded materials
     * are used only when fadeFactor is positive and the cell is not empty. Empty cells reach here
     * only with DBG_GLASS_GRAYS.
     */
    private fun drawCellInGlass(x: Int, y: Int, cell: GlassCell, name: String) {
        val quad = Quad(_CELL_INNER_, _CELL_INNER_)
        val geometry = Geometry(name, quad)
        val fadeFactor = cell.getFadeFactor()
        // If cell is fading and not empty, use faded materials, otherwise use normal materials
        geometry.setMaterial(
            if (fadeFactor > 0 && !cell.isEmpty()) {
                materials.getFadedMaterial(cell.type, fadeFactor)
            } else {
                materials.getMaterial(cell.type)
            }
        )
        geometry.setLocalTranslation(x + _MIN_, y + _MIN_, 0f)
        glassNode.attachChild(geometry)

        val matBorder = if (fadeFactor > 0 && !cell.isEmpty()) {
            materials.getFadedBackMaterial(cell.type, fadeFactor)
        } else {
            materials.getBackMaterial(cell.type)
        }
        printBorder(glassNode, Coo(x, y), matBorder)
    }

    private fun printFigureAtNode(parentNode: Node, nodeName: String, state: FigureState, pos: Coo) {
        val figureType: FigureType = state.type
        val theFigure = theFigures[figureType]!!
        val figureShape = theFigure.shapes[state.shapeIdx]
        val mat = materials.getMaterial(figureType)
        val matBorder = materials.getBackMaterial(figureType)

        val child = Node(nodeName)
        iterateOverShape(figureShape) { coo, set ->
            if (set) {
                printCellWithScale(child, coo, mat, 1f)
                printBorderWithScale(child, coo, matBorder, 1f)
            } else if (DefGlassSizes.DBG_FIGURE_GRAYS) {
                printDebugCell(child, coo, 1f)
            }
        }
        log.debug("drawn $nodeName(${state.type}) with pos: $pos")

        // Устанавливаем позицию node child
        child.setLocalTranslation(pos.x.toFloat(), pos.y.toFloat(), 0f)

        // Удаляем старый child с этим именем и присоединяем новый
        parentNode.detachChildNamed(nodeName)
        parentNode.attachChild(child)
    }

    private fun createLineGeometry2(name: String, mat: Material, start: Vector3f, end: Vector3f): Geometry {
        // Создаем линию между двумя точками
        val line = Line(start, end)
        val geo = Geometry(name, line)
        geo.material = mat
        return geo
    }

    /**
     * Compares the magnitude but returns a positive min: -0.01 with min 0.05 gives 0.05, while
     * -0.3 is returned unchanged.
     */
    private fun  withMinimal(value: Float, min: Float) : Float {
        return if (abs(value) < min) {
            min
        } else {
            value
        }
    }

    /**
     * Compares the magnitude but returns a positive max: -3 with max 2 gives 2.
     */
    private fun withMax(value: Float, max: Float): Float {
        return if (abs(value) > max) {
            max
        } else {
            value
        }
    }

    /**
     * Builds an axis-aligned bar as a quad anchored at start. Each side is extended by lineWidth
     * so the bar covers its end point, and the side along a zero-length axis becomes exactly
     * lineWidth. From (0,0) to (0,10) with 0.05 gives a 0.05 × 10.05 quad. Only end - start is
     * used, and callers pass start as the lower or left end.
     */
    private fun createLineGeometry(
        name: String,
        mat: Material,
        start: Vector3f,
        end: Vector3f,
        lineWidth: Float = _MIN_ * 2
    ): Geometry {
        // Создаем quad между двумя точками для линии (по умолчанию толщина линии равна _MIN_ * 2)

        val width = withMinimal(end.x - start.x + lineWidth, lineWidth)
        val height = withMinimal(end.y - start.y + lineWidth, lineWidth)

        val quad = Quad(width, height)
        val geo = Geometry(name, quad)
        geo.setMaterial(mat)
        geo.setLocalTranslation(start.x, start.y, 0f)
        return geo
    }

    private fun nodeName(prefix: String, name: String, coo: Coo): String {
        return "${prefix}_${name}_${coo.x}_${coo.y}"
    }

    private fun printBorder(node: Node, coo: Coo, matBorder: Material) {
        printBorderWithScale(node, coo, matBorder, 1f, _MIN_)
    }

    private fun printDebugCell(node: Node, coo: Coo, scale: Float = 1f) {
        node.name
        val mat = materials.getMaterial(FigureType.NOT_SET)
        val matBorder = materials.getBackMaterial(FigureType.NOT_SET)

        printCellWithScale(node, coo, mat, scale)
        printBorderWithScale(node, coo, matBorder, scale)
    }

    private fun drawFigureProjection(parentNode: Node, nodeName: String, state: FigureState, pos: Coo) {
        if (glass.drawPreview) {
            val figureType: FigureType = state.type
            val theFigure = theFigures[figureType]!!
            val figureShape = theFigure.shapes[state.shapeIdx]
            var coo = Coo(0, 0)
            // Walks the drop offset down one row at a time until the shape no longer fits. The
            // loop ends only when isFittable turns false for some offset.
            while (glass.isFittable(figureShape, state.position, coo)) {
                coo = Coo(coo.x, coo.y - 1)
            }
            // fixedCoo is the last offset that fit. fixedCoo.y == 0 means the figure cannot fall
            // further, so no projection is drawn over it.
            val fixedCoo = Coo(coo.x, coo.y + 1)
            if (fixedCoo.y != 0) {
                val mat = materials.getMaterial(figureType)

                val child = Node(nodeName)
                // Inside the lambda coo is the shape cell, shadowing the drop offset above.
                iterateOverShape(figureShape) { coo, set ->
                    if (set) {
                        // The projection is an outline only, drawn with the figure's fill
                        // material.
                        printBorder(child, coo, mat)
                    }
                }
                log.debug("drawn {}({}) with pos: {}", nodeName, state.type, pos)

                // Устанавливаем позицию node child
                child.setLocalTranslation(pos.x.toFloat() + fixedCoo.x, pos.y.toFloat() + fixedCoo.y, 0f)

                // Удаляем старый child с этим именем и присоединяем новый
                parentNode.detachChildNamed(nodeName)
                parentNode.attachChild(child)
            }
        }
    }

    private var nextFiguresEndY = 0f
    /**
     * Converts to the parent's coordinates as translation plus scale times the local value. With
     * translation y 244.8, scale 28.8 and end 12 the result is 590.4.
     */
    fun getNextFiguresEndY(): Float {
        val node = this.node
        val localTranslation = node.localTranslation
        return localTranslation.y + node.localScale.y * nextFiguresEndY
    }

    /**
     * Local x = width + 1 lies half a cell past the right wall, which spans width..width + 0.5.
     */
    fun getAfterGlassX(): Float {
        val node = this.node
        val localTranslation = node.localTranslation
        return localTranslation.x + node.localScale.x * (glass.width + 1f)
    }

    fun drawNexts() {
        // Clear all existing next figure nodes in case we're not using all of them now
        val numNextFigures = glass.nextFiguresCount
        // Slots at and past the current count are cleared so previews from an earlier, longer
        // queue do not linger. Figure and border names are 1-based and centre-line names 0-based,
        // matching the loop below. Only five slots are ever cleared.
        for (clearIndex in numNextFigures until 5) { // Clear up to 5 possible slots
            nextFigureNode.detachChildNamed("nextFigure${clearIndex + 1}")
            nextFigureNode.detachChildNamed("nextFigureBorder${clearIndex + 1}")
            nextFigureNode.detachChildNamed("horizontalCenterLine$clearIndex")
        }

        // Get scale based on the number of figures
        val scale = when (numNextFigures) {
            1 -> 0.75f
            2 -> 0.6f
            3 -> 0.5f
            4 -> 0.45f
            5 -> 0.4f
            else -> 0.6f
        }

        // Initialize position - start at the top of the glass
        val glassHeightFloat = glass.height.toFloat()
        var currentY = 0f // Start from the top of the glass

        // Height of the figure area in cells
        val firstFigureHeight = 4f

        for (i in 0 until numNextFigures) {
            // A null entry is skipped without advancing currentY.
            val figure = glass.getNextFigureAt(i) ?: continue

            // The first figure gets the biggest scale, the others use the count-based scale
            val baseFigureScale = if (i == 0) 0.75f else scale

            // Get figure shape to calculate actual bounds
            val theFigure = theFigures[figure.type]!!
            val figureShape = theFigure.shapes[figure.shapeIdx]

            // Calculate figure's actual bounds (min/max cells with value=true)
            var minX = Float.MAX_VALUE
            var maxX = Float.MIN_VALUE
            var minY = Float.MAX_VALUE
            var maxY = Float.MIN_VALUE

            iterateOverShape(figureShape) { coo, set ->
                if (set) {
                    minX = min(minX, coo.x.toFloat())
                    maxX = max(maxX, coo.x.toFloat())
                    minY = min(minY, coo.y.toFloat())
                    maxY = max(maxY, coo.y.toFloat())
                }
            }
            // Max bounds become exclusive
            maxX += 1f
            maxY += 1f

            // Calculate actual height
            val shapeHeight = maxY - minY

            // Calculate actual center of the figure (considering its bounds)
            val shapeCenterX = (minX + maxX) / 2f

            val scaleFactor = baseFigureScale

            // Set the position of the figure. Position the figure to the right of the glass.
            // Center the figure relative to the glass's right border
            val figureX =
                glass.width + 2.5f - (shapeCenterX * scaleFactor) // Position relative to the glass's right border with the adjusted center-based offset

            // Position so the figure starts exactly at current level
            val figureY = glassHeightFloat - currentY - ((firstFigureHeight - (firstFigureHeight - maxY)) * scaleFactor)

            val figurePosCoo = CooFloat(x = figureX, y = figureY)

            // Calculate the horizontal center of the figure considering its actual bounds
            val figureCenterY = figureY + ((minY + maxY) / 2f) * scaleFactor
            val endX = figureX + 4f * scaleFactor * 1.15f // Fixed width for all figures

            // Draw horizontal center line for this figure (only if debugging is enabled)
            if (glass.debugNextFigures) {
                drawHorizontalCenterLineForFigure(i, figureCenterY, figureX, endX, glassMaterial())
            }

            // Update current Y position for the next figure based on the adjusted height
            val adjustedHeight = (shapeHeight + 1f) * baseFigureScale
            currentY += adjustedHeight

            // Draw the figure with appropriate scale
            printFigureAtNodeWithScale(nextFigureNode, "nextFigure${i + 1}", figure, figurePosCoo, baseFigureScale)

            if (glass.debugNextFigures) {
                drawIndividualFigureBorder(
                    nextFigureNode,
                    "nextFigureBorder${i + 1}",
                    figurePosCoo,
                    baseFigureScale,
                )
            }
        }

        // Remember where the next figures end
        nextFiguresEndY = glassHeightFloat - currentY

        // Draw vertical center line spanning all next figures (only if debugging is enabled)
        // Position it to the right of the glass
        val centerX =
            glass.width + 3f

        if (glass.debugNextFigures) {
            drawNextFiguresCenterLine(nextFiguresEndY, glassHeightFloat, centerX, glassMaterial())
        }

        // If the game is not multiplayer, draw line representations to the right
        if (!isNetworkGame) {
            drawScoreExplanation()
        }
    }

    // Method to draw individual figure border (only if debugging is enabled)
    private fun drawIndividualFigureBorder(parentNode: Node, borderName: String, pos: CooFloat, scale: Float) {
        // Remove existing border node with the same name for updates
        parentNode.detachChildNamed(borderName)

        val mat = materials.byColor(ColorRGBA.White)
        val borderNode = Node(borderName)

        val size = 4f * scale // Fixed size of the figure area
        val lineThickness = scale * 0.1f

        // Draw border around the figure's area
        // Top line
        val topQuad = Quad(size, lineThickness)
        val topGeo = Geometry(borderName + "_top", topQuad)
        topGeo.setMaterial(mat)
        topGeo.setLocalTranslation(pos.x, pos.y + size, 0f)
        borderNode.attachChild(topGeo)

        // Bottom line
        val bottomQuad = Quad(size, lineThickness)
        val bottomGeo = Geometry(borderName + "_bottom", bottomQuad)
        bottomGeo.setMaterial(mat)
        bottomGeo.setLocalTranslation(pos.x, pos.y, 0f)
        borderNode.attachChild(bottomGeo)

        // Left line
        val leftQuad = Quad(lineThickness, size)
        val leftGeo = Geometry(borderName + "_left", leftQuad)
        leftGeo.setMaterial(mat)
        leftGeo.setLocalTranslation(pos.x, pos.y, 0f)
        borderNode.attachChild(leftGeo)

        // Right line
        val rightQuad = Quad(lineThickness, size)
        val rightGeo = Geometry(borderName + "_right", rightQuad)
        rightGeo.setMaterial(mat)
        rightGeo.setLocalTranslation(pos.x + size, pos.y, 0f)
        borderNode.attachChild(rightGeo)

        parentNode.attachChild(borderNode)
    }

    // Scalable version of figure printing method
    private fun printFigureAtNodeWithScale(
        parentNode: Node,
        nodeName: String,
        state: FigureState,
        pos: CooFloat,
        scale: Float
    ) {
        val figureType: FigureType = state.type
        val theFigure = theFigures[figureType]!!
        val figureShape = theFigure.shapes[state.shapeIdx]
        val mat = materials.getMaterial(figureType)
        val matBorder = materials.getBackMaterial(figureType)

        val child = Node(nodeName)
        iterateOverShape(figureShape) { coo, set ->
            if (set) {
                printCellWithScale(child, coo, mat, scale)
                printBorderWithScale(child, coo, matBorder, scale)
            } else if (DefGlassSizes.DBG_FIGURE_GRAYS) {
                printDebugCell(child, coo, scale)
            }
        }

        // Set node position
        child.setLocalTranslation(pos.x, pos.y, 0f)

        // Remove old child with this name and attach new one
        parentNode.detachChildNamed(nodeName)
        parentNode.attachChild(child)
    }

    // Scalable versions of helper methods
    private fun printCellWithScale(node: Node, coo: Coo, mat: Material, scale: Float = 1f) {
        val nodePrefix = node.name

        // Use fixed size relative to scale (not making it collapse when scaled down)
        val quad = Quad(_CELL_INNER_ * scale, _CELL_INNER_ * scale)
        val geo = Geometry("${nodePrefix}_${coo.x},${coo.y}", quad)
        geo.setMaterial(mat)
        // Position should be scaled as well to maintain relative spacing
        geo.setLocalTranslation((coo.x + _MIN_) * scale, (coo.y + _MIN_) * scale, 0f)
        node.attachChild(geo)
    }

    /**
     * The default lineWidth is _MIN_ scaled, since Kotlin defaults may read earlier parameters.
     * The four bars meet in a square of side scale. With scale 1 and width 0.05, w is 0.95 and the
     * bottom bar is 0.95 + 0.05 = 1.0 long. Placing at coo * scale keeps the square on the same
     * grid as printCellWithScale.
     */
    private fun printBorderWithScale(
        node: Node,
        coo: Coo,
        matBorder: Material,
        scale: Float = 1f,
        lineWidth: Float = _MIN_ * scale
    ) {
        try {
            val nodePrefix = node.name

            val borderNode = Node("cell_border_${coo.x}_${coo.y}")

            val w = (scale - lineWidth)

            val t = Vector3f(0f, w, 0f)
            val t1 = Vector3f(w, w, 0f)
            val r = Vector3f(w, 0f, 0f)
            val l = Vector3f(0f, 0f, 0f)

            val lineBottomGeo = createLineGeometry(
                nodeName(nodePrefix, "lineBottom", coo), matBorder, l, r, lineWidth
            )
            val lineTopGeo = createLineGeometry(
                nodeName(nodePrefix, "lineTop", coo), matBorder, t, t1, lineWidth
            )
            val lineLeftGeo = createLineGeometry(
                nodeName(nodePrefix, "lineLeft", coo), matBorder, l, t, lineWidth
            )
            val lineRightGeo = createLineGeometry(
                nodeName(nodePrefix, "lineRight", coo), matBorder, r, t1, lineWidth
            )

            borderNode.attachChild(lineTopGeo)
            borderNode.attachChild(lineBottomGeo)
            borderNode.attachChild(lineRightGeo)
            borderNode.attachChild(lineLeftGeo)

            borderNode.setLocalTranslation(coo.x * scale, coo.y * scale, 0f)

            node.attachChild(borderNode)
        } catch (e: Exception) {
            // Any exception is logged and swallowed. That cell gets no border and drawing
            // continues.
            log.error("exception while creating line", e)
        }
    }

    private fun drawScoreExplanation() {
        // Determine starting position to the right of the game field
        val startX = glass.width + 1f

        log.info("startY: {}, startX: {}, glass.width: {}", 5, startX, glass.width)

        // Remove existing line score representation node
        nextFigureNode.detachChildNamed("lineScoreRepresentation")

        val scoreExplanationNode = Node("lineScoreRepresentation")

        // Calculate scores for each number of lines
        val score1 = glass.getScoreForLines(1)
        val score2 = glass.getScoreForLines(2)
        val score3 = glass.getScoreForLines(3)
        val score4 = glass.getScoreForLines(4)

        // Starting Y position for the lines
        val startY = 5f

        // Draw each line representation (1 line, 2 lines, 3 lines, 4 lines)
        drawLineWithScore(scoreExplanationNode, startX, startY + 0f, 1, score1.toInt())  // 1 line
        drawLineWithScore(scoreExplanationNode, startX, startY - 1.5f, 2, score2.toInt())   // 2 lines
        drawLineWithScore(scoreExplanationNode, startX, startY - 3.5f, 3, score3.toInt())  // 3 lines
        drawLineWithScore(scoreExplanationNode, startX, startY - 6f, 4, score4.toInt())  // 4 lines

        nextFigureNode.attachChild(scoreExplanationNode)
    }

    private fun drawLineWithScore(parentNode: Node, startX: Float, startY: Float, lineCount: Int, score: Int) {
        // Draw squares to represent the number of lines
        val lineNode = Node("line_$lineCount")

        // Each line appears as cells side by side
        val totalCells = 5 * lineCount // Total cells for this line representation
        for (i in 0 until totalCells) {
            val quad = Quad(0.45f, 0.45f) // Slightly smaller than a regular cell
            val geom = Geometry("cell_$i", quad)
            geom.setMaterial(
                when {
                    lineCount == 1 -> materials.getMaterial(FigureType.HERO)
                    lineCount == 2 -> materials.getMaterial(FigureType.TEEWEE)
                    lineCount == 3 -> materials.getMaterial(FigureType.CLEVELAND_Z)
                    lineCount == 4 -> materials.getMaterial(FigureType.ORANGE_RICKY)
                    else -> materials.getMaterial(FigureType.BLUE_RICKY)
                })

            // Position the cell according to pattern
            val cellX = (i % 5) * 0.5f + startX
            val cellY = (i / 5) * 0.5f + startY

            geom.setLocalTranslation(cellX, cellY, 0f)
            lineNode.attachChild(geom)
        }

        // Create a separate node for the score numbers
        val numberNode = Node("score_$lineCount")
        val scoreText = score.toString()

        // Each digit advances 0.4, so the last digit's right edge is always startX + 4 whatever
        // the length. The y term lifts the digits 0.25 per extra row to keep them near the block's
        // middle.
        createDigitSegments(numberNode, scoreText, startX + 4f - (scoreText.length * 0.4f) + 0.1f, startY + 0.25f * (lineCount - 1), materials)


        lineNode.attachChild(numberNode)

        parentNode.attachChild(lineNode)
    }

    /**
     * Draws each digit as seven segments in a 0.3 × 0.5 box. Each condition lists the digits that
     * leave that segment off, except e, which lists those that show it. scoreStr must hold decimal
     * digits only: any other character, such as a minus sign, makes toInt() throw
     * NumberFormatException.
     */
    private fun createDigitSegments(parentNode: Node, scoreStr: String, startX: Float, startY: Float, materials: MaterialStore) {
        val digitWidth = 0.3f
        val digitHeight = 0.5f
        val segmentThickness = 0.06f

        // Process each digit in the score string
        for (digitIndex in scoreStr.indices) {
            val digit = scoreStr[digitIndex].toString().toInt()
            
            // Calculate position for this digit
            val digitX = startX + digitIndex * (digitWidth + 0.1f)
            val digitY = startY
            
            // Create a node for this digit
            val digitNode = Node("digit_$digitIndex")

            // Segment a (top)
            if (!(digit == 1 || digit == 4)) {
                val segA = Quad(digitWidth - segmentThickness, segmentThickness)
                val segAGeo = Geometry("seg_a", segA)
                segAGeo.setMaterial(materials.byColor(ColorRGBA.Yellow))
                segAGeo.setLocalTranslation(
                    digitX + segmentThickness/2,
                    digitY + digitHeight - segmentThickness,
                    0f
                )
                digitNode.attachChild(segAGeo)
            }

            // Segment b (top right)
            if (!(digit == 5 || digit == 6)) {
                val segB = Quad(segmentThickness, digitWidth - segmentThickness)
                val segBGeo = Geometry("seg_b", segB)
                segBGeo.setMaterial(materials.byColor(ColorRGBA.Yellow))
                segBGeo.setLocalTranslation(
                    digitX + digitWidth - segmentThickness,
                    digitY + digitHeight/2,
                    0f
                )
                digitNode.attachChild(segBGeo)
            }
            
            // Segment c (bottom right)
            if (digit != 2) {
                val segC = Quad(segmentThickness, digitWidth - segmentThickness)
                val segCGeo = Geometry("seg_c", segC)
                segCGeo.setMaterial(materials.byColor(ColorRGBA.Yellow))
                segCGeo.setLocalTranslation(
                    digitX + digitWidth - segmentThickness,
                    digitY,
                    0f
                )
                digitNode.attachChild(segCGeo)
            }
            
            // Segment d (bottom)
            if (!(digit == 1 || digit == 4 || digit == 7)) {
                val segD = Quad(digitWidth - segmentThickness, segmentThickness)
                val segDGeo = Geometry("seg_d", segD)
                segDGeo.setMaterial(materials.byColor(ColorRGBA.Yellow))
                segDGeo.setLocalTranslation(
                    digitX + segmentThickness/2,
                    digitY,
                    0f
                )
                digitNode.attachChild(segDGeo)
            }
            
            // Segment e (bottom left)
            if (digit == 0 || digit == 2 || digit == 6 || digit == 8) {
                val segE = Quad(segmentThickness, digitWidth - segmentThickness)
                val segEGeo = Geometry("seg_e", segE)
                segEGeo.setMaterial(materials.byColor(ColorRGBA.Yellow))
                segEGeo.setLocalTranslation(
                    digitX,
                    digitY,
                    0f
                )
                digitNode.attachChild(segEGeo)
            }
            
            // Segment f (top left)
            if (!(digit == 1 || digit == 2 || digit == 3 || digit == 7)) {
                val segF = Quad(segmentThickness, digitWidth - segmentThickness)
                val segFGeo = Geometry("seg_f", segF)
                segFGeo.setMaterial(materials.byColor(ColorRGBA.Yellow))
                segFGeo.setLocalTranslation(
                    digitX,
                    digitY + digitHeight/2,
                    0f
                )
                digitNode.attachChild(segFGeo)
            }
            
            // Segment g (middle)
            if (!(digit == 0 || digit == 1 || digit == 7)) {
                val segG = Quad(digitWidth - segmentThickness, segmentThickness)
                val segGGeo = Geometry("seg_g", segG)
                segGGeo.setMaterial(materials.byColor(ColorRGBA.Yellow))
                segGGeo.setLocalTranslation(
                    digitX + segmentThickness/2,
                    digitY + digitHeight/2,
                    0f
                )
                digitNode.attachChild(segGGeo)
            }
            
            parentNode.attachChild(digitNode)
        }
    }

    fun drawGlassFigure() {
        if (glass.figure.type == FigureType.NOT_SET) {
            log.info("figure not set, skip drawing")
            return
        }
        // The projection goes into the same glassNode after the figure, so both are cleared by the
        // next drawGlass.
        printFigureAtNode(glassNode, "fallingFigure", glass.figure, glass.figure.position)
        drawFigureProjection(glassNode, "fallingProjection", glass.figure, glass.figure.position)
    }

    // Получение текущей платформы
    private fun isDesktop(): Boolean {
        val platform = JmeSystem.getPlatform()
        return platform.os == Platform.Os.Windows ||
               platform.os == Platform.Os.Linux ||
               platform.os == Platform.Os.MacOS
    }

    private fun isAndroid(): Boolean {
        val platform = JmeSystem.getPlatform()
        return platform.os == Platform.Os.Android
    }

    // Расчет размера ячейки для всей игры (поле + превью следующей фигуры)
    fun calculateCellSize(): Float {
        // Desktop reserves four extra columns for the previews. At 1280 × 720 with no controls and
        // a 10 × 20 glass, min(576 / 20, 1024 / 14) = 28.8. Android fits only the glass: 1080 ×
        // 2400 gives min(648 / 10, 1584 / 20) = 64.8. Other platforms return the current cellSize
        // unchanged.
        return if (isDesktop()) {
            // Для десктопа: высота поля и высота зоны управления
            val (gameFieldHeight, _) = if (controlSet != ControlSet.NONE) {
                Pair(size.y * 0.66f, size.y * 0.34f)
            } else {
                Pair(size.y * 0.8f, size.y * 0.1f)
            }

            val availWidth = size.x * 0.8f

            // Выбираем минимальный размер (ширина поля плюс место под превью)
            min(gameFieldHeight / glass.height, availWidth / (glass.width + 4))
        } else if (isAndroid()) {
            // Для Android
            val gameFieldHeight = size.y * 0.66f
            val gameFieldWidth = size.x * 0.6f

            // Вычисляем размер ячейки только на основе игрового поля
            min(gameFieldWidth / glass.width, gameFieldHeight / glass.height)
        } else {
            // Для остальных платформ используем текущий размер
            cellSize
        }
    }

    companion object {

        /**
         * Calls function for every cell, set or not. The outer list index becomes y, so the
         * shape's first row is the lowest one drawn.
         */
        fun iterateOverShape(figureShape: FigureShape, function: (Coo, Boolean) -> Unit) {
            var y = 0
            for (line in figureShape.shape) {
                var x = 0
                for (cell in line) {
                    function(Coo(x, y), cell)
                    x++
                }
                y++
            }
        }

    }

}
