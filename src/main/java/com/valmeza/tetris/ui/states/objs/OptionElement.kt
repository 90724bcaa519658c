/*
 * Holds an option's title, typed value and callback as a data class.
 */
package com.valmeza.tetris.ui.states.objs

data class OptionElement<T>(val title: String, val value: T, val callback: () -> Unit)
