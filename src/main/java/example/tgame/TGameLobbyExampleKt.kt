/*
 * Entry point: runs one TGameLobbyExample demo and returns when it finishes.
 */
@file:JvmName("TGameLobbyExampleKt")

package example.tgame

fun main() {
    val example = TGameLobbyExample()
    example.start()
}
