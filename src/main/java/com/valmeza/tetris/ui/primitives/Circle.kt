/*
 * Builds a flat, filled disc mesh in the XY plane at the depth of center.z, drawn as a triangle
 * strip. Construction sets the mode and fills the position, normal, texture and index buffers in
 * one pass, so the mesh is complete once the constructor returns. The shape is fixed by the
 * immutable center, radius and samples.
 */
package com.valmeza.tetris.ui.primitives

import com.jme3.math.FastMath
import com.jme3.math.Vector3f
import com.jme3.scene.Mesh
import com.jme3.scene.VertexBuffer
import com.jme3.util.BufferUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Circle(
    private val center: Vector3f,
    private val radius: Float,
    private val samples: Int
) : Mesh() {
    private val log: Logger = LoggerFactory.getLogger(Circle::class.java)

    /**
     * Defaults to the origin and 16 rim vertices.
     */
    constructor(radius: Float) : this(Vector3f.ZERO, radius, 16)

    constructor(radius: Float, samples: Int) : this(Vector3f.ZERO, radius, samples)

    init {
        mode = Mode.TriangleStrip
        updateGeometry()
    }

    protected fun updateGeometry() {
        val vertPos = BufferUtils.createFloatBuffer(samples * 3)
        val vertNorm = BufferUtils.createFloatBuffer(samples * 3)
        val texCoord = BufferUtils.createFloatBuffer(samples * 2)
        val index = ShortArray(samples)

        var x: Float
        var y: Float
        var angle: Float
        // With samples = 4 the step is a quarter turn, which places vertices at 0, 90, 180 and 270
        // degrees.
        val angleStep = FastMath.TWO_PI / samples

        angle = 0f
        for (i in 0..<samples) {
            x = FastMath.cos(angle) * radius + center.x
            y = FastMath.sin(angle) * radius + center.y
            vertPos.put(x).put(y).put(center.z)
            vertNorm.put(floatArrayOf(0f, 0f, 1f))
            // One texture coordinate per vertex, the disc mapped onto the unit square
            texCoord.put(FastMath.cos(angle) * 0.5f + 0.5f).put(FastMath.sin(angle) * 0.5f + 0.5f)
            angle += angleStep
        }

        index[0] = 0

        // Alternate between both sides of the rim to build the triangle strip
        val cnt: Int = (samples + 2) / 2
        // Indices zigzag from vertex 0 across the rim: samples = 5 gives 0, 1, 4, 2, 3, and
        // samples = 16 gives 0, 1, 15, 2, 14 through 7, 9, 8, where the if skips the slot that
        // would fall past the end.
        for (i in 1..<cnt) {
            index[(i - 1) * 2 + 1] = i.toShort()
            if (i * 2 < samples) {
                index[i * 2] = (samples - i).toShort()
            }
        }

        log.info("indices: {}", index)

        setBuffer(VertexBuffer.Type.Position, 3, vertPos)
        setBuffer(VertexBuffer.Type.Normal, 3, vertNorm)
        setBuffer(VertexBuffer.Type.Index, 2, index)
        setBuffer(VertexBuffer.Type.TexCoord, 2, texCoord)

        this.updateBound()
    }
}
