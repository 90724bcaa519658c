/*
 * Checks that ModelHelper brings a model to an exact world size whatever scale it already has.
 */
package com.valmeza.tetris.ui

import com.valmeza.tetris.ui.helpers.ModelHelper
import com.jme3.asset.DesktopAssetManager
import com.jme3.bounding.BoundingBox
import com.jme3.math.Vector3f
import com.jme3.scene.Geometry
import com.jme3.scene.Node
import com.jme3.scene.shape.Box
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelHelperTest {

    @Test
    fun exactSizeIsReachedFromAnyCurrentScale() {
        val helper = ModelHelper(DesktopAssetManager(), Node())
        val model = ModelHelper.ModelInstance(Geometry("cube", Box(0.5f, 0.5f, 0.5f)), null, null, "cube")
        helper.updateScale(model, 3f)
        helper.updateExactSize(model, Vector3f(2f, 4f, 2f))
        val bound = model.spatial.worldBound as BoundingBox
        // The box starts with half-extents 0.5, becomes 1.5 after scaling by 3, and the target
        // size 2, 4, 2 must give half-extents 1, 2, 1.
        assertEquals(0f, Vector3f(1f, 2f, 1f).distance(Vector3f(bound.xExtent, bound.yExtent, bound.zExtent)), 1e-4f)
    }
}
