/*
 * Returns a new InBrowserOpener as a string Consumer on each call.
 */
package com.valmeza.state.renderer

import com.valmeza.app.InBrowserOpener
import java.util.function.Consumer

class ServiceObjectGenerator {

    companion object {

        fun getInBrowserOpener(): Consumer<String> = InBrowserOpener()

    }
}
