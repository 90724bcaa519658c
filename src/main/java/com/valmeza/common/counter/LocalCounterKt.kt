/*
 * Runs LocalCounter on one name and prints 0, 1, 2, 0 and then 14, because clear resets the count
 * before 14 is added.
 */
@file:JvmName("LocalCounterKt")

package com.valmeza.common.counter

fun main() {
    println(" get(something): " + LocalCounter.get("something"))
    println(" inc(something): " + LocalCounter.inc("something"))
    println(" inc(something): " + LocalCounter.inc("something"))
    println(" clear(something): " + LocalCounter.clear("something"))
    println(" inc(something,14): " + LocalCounter.inc("something", 14))
}
