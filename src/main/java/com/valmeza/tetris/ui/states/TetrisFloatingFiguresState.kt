package com.valmeza.tetris.ui.states

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureShape
import com.valmeza.tetris.logic.figure.FigureState
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.FigureType
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.app.Application
import com.jme3.app.state.BaseAppState
import com.jme3.material.Material
import com.jme3.material.RenderState
import com.jme3.math.FastMath
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import com.jme3.renderer.Camera
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.Spatial.CullHint
import com.jme3.scene.VertexBuffer
import com.jme3.scene.shape.Quad
import java.util.Random
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class TetrisFloatingFiguresState : BaseAppState() {

    protected lateinit var tetris: TetrisUI
    protected lateinit var camera: Camera
    protected lateinit var msgs: Messages
    protected lateinit var rootNode: Node

    private lateinit var figureTypes: List<FigureType>
    private lateinit var figures: List<FigureThe>
    private val random = Random()

    /* Параметры */
    private var enabled: Boolean = DEFAULT_ENABLED

    private val floatingFigures = mutableListOf<FloatingFigure>()

    protected val localStore: LocalStore get() = tetris.localStore

    private data class FloatingFigure(
        val node: Node,
        val figureState: FigureState,
        val rotationAxis: Vector3f,
        val rotationSpeed: Float,
        val ellipseRadiusX: Float,  // размер эллипса по X
        val ellipseRadiusY: Float,  // размер эллипса по Y
        val ellipseSpeed: Float,
        var ellipsePhase: Float,
        val ellipseRotation: Float, // угол поворота эллипса
        val initialZ: Float // начальная глубина
    )

    override fun initialize(app: Application) {
        tetris = app as TetrisUI
        msgs = tetris.msgs
        rootNode = tetris.rootNode
        camera = tetris.camera
        
        // Загружаем состояние из хранилища
        val storedEnabled = localStore.get(FLOATING_FIGURES_ENABLED_KEY) as? Boolean
        /**
         * A missing key or a non-Boolean stored value falls back to DEFAULT_ENABLED.
         */
        enabled = storedEnabled ?: DEFAULT_ENABLED

        // Загружаем фигуры для создания плавающих фигур
        figureTypes = DefGlassSizes.getAllFigures()
        figures = DefGlassSizes.loadFigures(true)

        log.info("TetrisFloatingFiguresState initialized, enabled: $enabled")
    }

    override fun cleanup(app: Application) {
        clearFloatingFigures()
    }

    override fun onEnable() {
        if (enabled) {
            createFloatingFigures()
        }
    }

    override fun onDisable() {
        clearFloatingFigures()
    }

    /**
     * Включает/выключает фоновые фигуры
     */
    fun toggleFloatingFigures() {
        enabled = !enabled
        // The flag is stored here and read back in initialize, so the choice carries over to the
        // next start.
        localStore.put(FLOATING_FIGURES_ENABLED_KEY, enabled)

        if (enabled) {
            createFloatingFigures()
        } else {
            clearFloatingFigures()
        }

        log.info("Floating figures toggled: $enabled")
    }

    /**
     * Создает плавающие фигуры
     */
    private fun createFloatingFigures() {
        // Clearing first keeps at most one node with this name under rootNode and an empty list.
        // Calling this twice, as onEnable and then a toggle can, never doubles the figures.
        clearFloatingFigures()

        val floatingFiguresNode = Node(FLOATING_FIGURES_NODE)
        floatingFiguresNode.cullHint = CullHint.Never  // Отключаем отсечение
        rootNode.attachChild(floatingFiguresNode)

        // Создаем несколько случайных фигур
        for (i in 0 until NUM_FIGURES) {
            createRandomFloatingFigure(floatingFiguresNode, i)
        }
    }

    /**
     * Создает одну случайную плавающую фигуру
     */
    private fun createRandomFloatingFigure(parentNode: Node, index: Int) {
        // Выбираем случайный тип фигуры
        val figureType = figureTypes[random.nextInt(figureTypes.size)]

        // Находим фигуру
        val figure = figures.find { it.type == figureType } ?: return

        // Выбираем случайный индекс формы (имитируем вращение)
        val shapeIndex = random.nextInt(figure.shapes.size)

        // Получаем форму для случайной ориентации
        val shape = figure.shapes[shapeIndex]

        // Создаем FigureState - фигура создаётся в центре (0,0)
        val figureState = FigureState(
            figureType,
            shapeIndex,
            Coo(0, 0)
        )

        // Создаем родительский узел для фигуры
        val figureNode = Node("floating_figure_$index")
        figureNode.cullHint = CullHint.Never  // Отключаем отсечение

        // Размещаем фигуру в случайном месте (свободно в 3D пространстве)
        val startX = (random.nextFloat() * ELLIPSE_RADIUS_BASE_X * 2) - ELLIPSE_RADIUS_BASE_X
        // Start X and Y are uniform in [-5, 5). Y remains the figure's height while it orbits.
        val startY = (random.nextFloat() * ELLIPSE_RADIUS_BASE_Y * 2) - ELLIPSE_RADIUS_BASE_Y
        // Z is uniform in [5, 45); the orbit replaces it on the first update.
        val startZ = Z_POSITION_MIN + random.nextFloat() * (Z_POSITION_MAX - Z_POSITION_MIN)
        figureNode.setLocalTranslation(startX, startY, startZ)

        val rotationAxis = Vector3f(
            random.nextFloat() * 2 - 1,
            random.nextFloat() * 2 - 1,
            random.nextFloat() * 2 - 1
        ).normalizeLocal()
        val rotationSpeed = ROTATION_SPEED_MIN + random.nextFloat() * (ROTATION_SPEED_MAX - ROTATION_SPEED_MIN)

        // Параметры для эллипсоидального движения
        // Центр эллипса всегда в (0,0), фигура движется по эллипсу
        // Форма эллипса отличается от базовой - используем вытянутый или растянутый эллипс
        // Генерируем случайные параметры эллипса
        var baseA = ELLIPSE_RADIUS_BASE_X
        var baseB = ELLIPSE_RADIUS_BASE_Y

        // Случайно определяем, вытянута ли ось A или B (50/50)
        val isAStretched = random.nextBoolean()

        // Случайная вытянутость эллипса: от 2 до 5 раз
        val eccentricity = ELLIPSE_AXIS_MIN + random.nextFloat() * (ELLIPSE_AXIS_MAX - ELLIPSE_AXIS_MIN)

        val finalA: Float
        val finalB: Float

        // eccentricity is 2 + [0,1) * (5 - 2), so it lies in [2, 5). For example, 0.5 gives 3.5,
        // so the stretched radius is 5 * 3.5 = 17.5 and the other stays 5.
        if (isAStretched) {
            finalA = baseA * eccentricity
            finalB = baseB
        } else {
            finalA = baseA
            finalB = baseB * eccentricity
        }

        // Orbit speed is in rad/s, in [0.1, 0.3), so one lap takes between about 21 and 63
        // seconds.
        val finalSpeedX = ELLIPSE_SPEED_MIN + random.nextFloat() * (ELLIPSE_SPEED_MAX - ELLIPSE_SPEED_MIN)
        // Phase and ellipse angle are uniform in [0, 2π), so figures start spread around their
        // orbits and the ellipses point in different directions.
        val initialPhase = random.nextFloat() * TWO_PI
        val initialRotation = random.nextFloat() * TWO_PI

        // Строим геометрию фигуры по её форме
        renderFigure(figureNode, shape, figureType)

        parentNode.attachChild(figureNode)

        // Добавляем в список
        floatingFigures.add(
            FloatingFigure(
                node = figureNode,
                figureState = figureState,
                rotationAxis = rotationAxis,
                rotationSpeed = rotationSpeed,
                ellipseRadiusX = finalA,
                ellipseRadiusY = finalB,
                ellipseSpeed = finalSpeedX,
                ellipsePhase = initialPhase,
                ellipseRotation = initialRotation,
                initialZ = startZ
            )
        )
    }

    /**
     * Рендерит фигуру по заполненным ячейкам её формы
     */
    private fun renderFigure(parentNode: Node, shape: FigureShape, figureType: FigureType) {
        val material = tetris.materialStore.getMaterial(figureType)
        val borderMaterial = tetris.materialStore.getBackMaterial(figureType)

        // Итерируем по всем координатам формы фигуры
        iterateOverShape(shape) { coo, isFilled ->
            if (isFilled) {
                renderCell(parentNode, coo, material, borderMaterial)
            }
        }
    }

    /**
     * Рендерит ячейку с передней, задней и боковыми гранями
     */
    private fun renderCell(
        parentNode: Node,
        coo: Coo,
        material: Material,
        borderMaterial: Material
    ) {
        // Создаем ячейку как четырехугольник в плоскости XY (фронтальная грань)
        val cellMesh2d = Quad(CELL_SIZE, CELL_SIZE)
        val cellGeom2d = Geometry("cell_front_${coo.x}_${coo.y}", cellMesh2d)
        cellGeom2d.cullHint = CullHint.Never  // Отключаем отсечение

        // Делаем материал двусторонним
        val additionalRenderState = material.additionalRenderState
        // Culling is switched off on the material itself, so both sides of each quad stay visible
        // as the figure spins.
        additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off

        cellGeom2d.material = material

        // Позиционируем переднюю грань по Z=0
        cellGeom2d.setLocalTranslation(coo.x * CELL_SIZE, coo.y * CELL_SIZE, 0f)

        // Создаем четырехугольник для задней грани (подложка)
        val cellMeshBack = Quad(CELL_SIZE, CELL_SIZE)
        val cellGeomBack = Geometry("cell_back_${coo.x}_${coo.y}", cellMeshBack)
        cellGeomBack.cullHint = CullHint.Never  // Отключаем отсечение
        cellGeomBack.material = material
        // The back face sits 0.2 behind the front, the same depth the side quads use. Change every
        // -0.2 together, or the slab opens at the edges.
        cellGeomBack.setLocalTranslation(coo.x * CELL_SIZE, coo.y * CELL_SIZE, -0.2f)

        // Создаем 4 четырехугольника для боковых граней
        addSideQuad(parentNode,
            coo,
            borderMaterial,
            Vector3f(0f, CELL_SIZE, 0f),
            Vector3f(CELL_SIZE, CELL_SIZE, 0f),
            Vector3f(CELL_SIZE, CELL_SIZE, -0.2f),
            Vector3f(0f, CELL_SIZE, -0.2f),
            "top"
        )
        addSideQuad(parentNode,
            coo,
            borderMaterial,
            Vector3f(CELL_SIZE, 0f, 0f),
            Vector3f(CELL_SIZE, CELL_SIZE, 0f),
            Vector3f(CELL_SIZE, CELL_SIZE, -0.2f),
            Vector3f(CELL_SIZE, 0f, -0.2f),
            "right"
        )
        addSideQuad(parentNode,
            coo,
            borderMaterial, Vector3f(0f, 0f, 0f),
            Vector3f(CELL_SIZE, 0f, 0f),
            Vector3f(CELL_SIZE, 0f, -0.2f),
            Vector3f(0f, 0f, -0.2f),
            "bottom"
        )
        addSideQuad(parentNode,
            coo,
            borderMaterial,
            Vector3f(0f, 0f, 0f),
            Vector3f(0f, CELL_SIZE, 0f),
            Vector3f(0f, CELL_SIZE, -0.2f),
            Vector3f(0f, 0f, -0.2f),
            "left"
        )

        parentNode.attachChild(cellGeom2d)
        parentNode.attachChild(cellGeomBack)

        // Добавляем узел границы ячейки
        renderCellBorder(parentNode, coo, borderMaterial)
    }

    /**
     * Добавляет четырехугольник для боковой грани
     */
    private fun addSideQuad(
        parentNode: Node,
        coo: Coo,
        material: Material,
        v1: Vector3f,
        v2: Vector3f,
        v3: Vector3f,
        v4: Vector3f,
        side: String
    ) {
        // The 1x1 size does not matter; positions are overwritten below.
        val mesh = Quad(1f, 1f) // Создаем базовый четырехугольник
        val geom = Geometry("cell_side_${side}_${coo.x}_${coo.y}", mesh)
        geom.cullHint = CullHint.Never  // Отключаем отсечение
        geom.material = material

        // Делаем материал двусторонним
        val additionalRenderState = material.additionalRenderState
        // borderMaterial is not touched by the front-face code, so it is made two-sided here as
        // well.
        additionalRenderState.faceCullMode = RenderState.FaceCullMode.Off

        // Для четырехугольника нужно установить 4 вершины
        val mm = geom.mesh
        val vertices = floatArrayOf(
            v1.x, v1.y, v1.z,
            v2.x, v2.y, v2.z,
            v3.x, v3.y, v3.z,
            v4.x, v4.y, v4.z
        )
        // Only positions are replaced; Quad's index buffer stays (triangles v1-v2-v3 and
        // v1-v3-v4). So v1..v4 must go around the edge in order, or the quad folds into a bow-tie.
        // Normals and texture coordinates still come from the 1x1 Quad.
        mm.setBuffer(VertexBuffer.Type.Position, 3, vertices)

        // Позиционируем геометрию в ячейке
        geom.setLocalTranslation(coo.x * CELL_SIZE, coo.y * CELL_SIZE, 0f)

        parentNode.attachChild(geom)
    }

    /**
     * Добавляет пустой узел границы ячейки
     */
    private fun renderCellBorder(parentNode: Node, coo: Coo, material: Material) {
        val borderNode = Node("border_${coo.x}_${coo.y}")
        // The 0.01 offset toward +Z puts this node just in front of the front faces at Z = 0.
        borderNode.setLocalTranslation(coo.x * CELL_SIZE, coo.y * CELL_SIZE, 0.01f)
        parentNode.attachChild(borderNode)
    }

    /**
     * Итерация по координатам формы фигуры (без создания FigureState)
     * shape.shape имеет структуру [y][x]
     */
    private fun iterateOverShape(
        shape: FigureShape,
        callback: (coord: Coo, isFilled: Boolean) -> Unit
    ) {
        val dim2D = shape.shape

        // The row index becomes Y, so row 0 of the shape is drawn lowest and later rows stack
        // upward.
        for (y in dim2D.indices) {
            val row = dim2D[y]

            for (x in row.indices) {
                val isFilled = row[x]
                callback(Coo(x, y), isFilled)  // Передаем как Coo(x=x, y=y)
            }
        }
    }

    /**
     * Очищает плавающие фигуры
     */
    private fun clearFloatingFigures() {
        floatingFigures.clear()
        // Removes only the first child with this name, so it relies on createFloatingFigures
        // keeping a single one.
        rootNode.detachChildNamed(FLOATING_FIGURES_NODE)
    }

    override fun update(tpf: Float) {
        val start = System.nanoTime()

        super.update(tpf)

        if (enabled) {
            // Обновляем вращение и позицию каждой фигуры
            for (figure in floatingFigures) {

                val tmpQuat = Quaternion()
                // The angle is speed times frame time, so the spin rate does not depend on frame
                // rate. At 0.2 rad/s and 60 fps, each frame adds about 0.0033 rad.
                tmpQuat.fromAngleAxis(figure.rotationSpeed * tpf, figure.rotationAxis)
                // rotate composes with the current orientation, so the spin accumulates frame by
                // frame.
                figure.node.rotate(tmpQuat)

                // Обновляем фазу эллипса
                figure.ellipsePhase = (figure.ellipsePhase + figure.ellipseSpeed * tpf) % TWO_PI

                // Параметрическое уравнение эллипса: x = a*cos(t), y = b*sin(t)
                // Затем поворачиваем его на случайный угол
                val cosPhase = FastMath.cos(figure.ellipsePhase)
                // ellipsePhase was wrapped into [0, 2π) just above, so it stays small and keeps
                // float precision over a long session.
                val sinPhase = FastMath.sin(figure.ellipsePhase)

                // Вычисляем позицию на развернутом эллипсе
                val ellipseX = figure.ellipseRadiusX * cosPhase
                val ellipseY = figure.ellipseRadiusY * sinPhase

                // Применяем поворот эллипса
                val cosRot = FastMath.cos(figure.ellipseRotation)
                val sinRot = FastMath.sin(figure.ellipseRotation)

                // This is a 2D rotation by ellipseRotation. For example, at phase 0 with radius
                // 17.5 and rotation π/2, the point (17.5, 0) becomes (0, 17.5).
                val x = ellipseX * cosRot - ellipseY * sinRot
                val y = ellipseX * sinRot + ellipseY * cosRot

                // The rotated ellipse's second coordinate goes into Z, not Y, so each figure
                // orbits in the XZ plane around the parent origin and keeps its random start
                // height. startX and startZ last only until the first update.
                figure.node.setLocalTranslation(
                    x,
                    figure.node.localTranslation.y,
                    y
                )
            }
        }

        val delay = (System.nanoTime() - start) / 1_000_000.0

        // Warns when one frame's update takes more than 2 ms. Nanoseconds are divided by 1e6, so
        // 2_500_000 ns is 2.5 ms.
        if (delay > 2.0) {
            log.warn("Floating figures update took ${delay}ms")
        }
    }

    /**
     * Фигуры считаются включенными, только если не запущена ни обычная, ни сетевая игра
     */
    fun areFloatingFiguresEnabled() =
        if (application.stateManager.getState<TetrisGameState>(TetrisGameState::class.java) == null
            && application.stateManager.getState<TetrisNetworkGameState>(TetrisNetworkGameState::class.java) == null
        ) {
            enabled
        } else {
            false
        }

    companion object {
        val log: Logger = LoggerFactory.getLogger(javaClass)
        private const val FLOATING_FIGURES_ENABLED_KEY = TetrisSettingsState.SETTINGS_FLOATING_FIGURES_KEY
        private const val FLOATING_FIGURES_NODE = "floating_figures_node"
        private const val DEFAULT_ENABLED = true

        // Константы для визуализации
        private const val CELL_SIZE = 0.5f

        // Параметры анимации
        private const val NUM_FIGURES = 10
        private const val ROTATION_SPEED_MIN = 0.05f
        private const val ROTATION_SPEED_MAX = 0.2f
        private const val ELLIPSE_SPEED_MIN = 0.1f
        private const val ELLIPSE_SPEED_MAX = 0.3f
        private const val TWO_PI = FastMath.TWO_PI
        private const val ELLIPSE_RADIUS_BASE_X = 5f  // Базовый размер X
        private const val ELLIPSE_RADIUS_BASE_Y = 5f  // Базовый размер Y
        private const val ELLIPSE_AXIS_MIN = 2f   // вытянут в 2 раза
        private const val ELLIPSE_AXIS_MAX = 5f   // вытянут в 5 раз

        // Ограничения позиции (для разнообразия глубины)
        private const val Z_POSITION_MIN = 5f
        private const val Z_POSITION_MAX = 45f
    }
}
