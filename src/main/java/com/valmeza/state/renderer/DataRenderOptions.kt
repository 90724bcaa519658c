package com.valmeza.state.renderer

/**
 * Опции, которые могут быть переданы при программном формировании сцены 3D
 */
class DataRenderOptions(
        val model: String,
        val texture: String,
        val normals: String,
        val autoFit: Boolean = true
) {
    companion object {
        /**
         * Usable for any of the three string fields; this class itself never checks for it.
         */
        const val NONE = ""
    }
}
