/*
 * Holds the tetris app's constants, lobby parameter keys and mutable defaults, and turns a lobby's
 * string parameters into game settings. Both extract methods read the same four keys from
 * lobby.parameters. Each key falls back on its own to the current DEFAULT_ value, so reassigning a
 * default at runtime changes later extractions.
 */
package com.valmeza.tetris

import com.valmeza.common.queues.QNamer
import com.valmeza.games.lobby.GameLobby
import com.valmeza.tetris.common.NetworkGameSettings
import com.valmeza.tetris.common.TetrisGameSettings

class AppConstants {

    companion object {

        const val appName = "tetris"

        const val AUTH_SERVER_URL = "https://games.example"

        const val NATS_SERVER_URL = "games.example:4222"

        const val STYLE_DEFAULT = "glass"

        const val SCORING_SYSTEM_OLD = "OLD"
        const val SCORING_SYSTEM_NEW = "NEW"

        // Настройки по умолчанию для режма на время
        var DEFAULT_DURATION_MIN : Int = 5
        var DEFAULT_NON_STANDARD_FIGURES : Boolean = false
        var DEFAULT_LEVEL : Int = 0
        var DEFAULT_NEXT_FIGURES_COUNT : Int = 3

        // Настройки по умолчанию для генератора фигур (бесконечный режим)
        var DEFAULT_MIN_FIGURES_IN_QUEUE : Int = 20
        var DEFAULT_FIGURES_TO_PROVIDE : Int = 100

        /**
         * Built with appName when the companion object is first initialized.
         */
        val qNamer = QNamer(appName)

        const val PAR_STARTING_LEVEL = "startingLevel"

        const val PAR_GAME_DURATION_MIN = "gameDurationMinutes"

        const val PAR_USE_NOT_STANDARD_FIGURES = "useNonStandardFigures"

        const val PAR_NEXT_FIGURE_COUNT = "nextFiguresCount"

        fun extractGameSettings(lobby: GameLobby) : TetrisGameSettings {

            // A present value that is not a String makes the cast throw ClassCastException. A
            // string that is not an integer, e.g. "abc", gives null from toIntOrNull and so falls
            // back to DEFAULT_LEVEL, which is 0 unless reassigned.
            val startingLevel = lobby.parameters[PAR_STARTING_LEVEL] as String?
            val level = startingLevel?.toIntOrNull() ?: DEFAULT_LEVEL

            val startingDuration = lobby.parameters[PAR_GAME_DURATION_MIN] as String?
            val duration = startingDuration?.toIntOrNull() ?: DEFAULT_DURATION_MIN

            val nonStandardStr = lobby.parameters[PAR_USE_NOT_STANDARD_FIGURES] as String?
            val nonStandard = nonStandardStr?.toBoolean() ?: DEFAULT_NON_STANDARD_FIGURES

            val nextCountString = lobby.parameters[PAR_NEXT_FIGURE_COUNT] as String?
            val nextCount = nextCountString?.toIntOrNull() ?: DEFAULT_NEXT_FIGURES_COUNT

            // The scoring system is always NEW.
            return TetrisGameSettings(level, duration, nonStandard,  nextCount, SCORING_SYSTEM_NEW)
        }

        /**
         * Parses the same keys in the same way as extractGameSettings, but also carries the lobby
         * id and players and sets no scoring system.
         */
        fun extractNetworkGameSettings(lobby: GameLobby) : NetworkGameSettings {

            val startingLevel = lobby.parameters[PAR_STARTING_LEVEL] as String?
            val level = startingLevel?.toIntOrNull() ?: DEFAULT_LEVEL

            val startingDuration = lobby.parameters[PAR_GAME_DURATION_MIN] as String?
            val duration = startingDuration?.toIntOrNull() ?: DEFAULT_DURATION_MIN

            val nonStandardStr = lobby.parameters[PAR_USE_NOT_STANDARD_FIGURES] as String?
            val nonStandard = nonStandardStr?.toBoolean() ?: DEFAULT_NON_STANDARD_FIGURES

            val nextCountString = lobby.parameters[PAR_NEXT_FIGURE_COUNT] as String?
            val nextCount = nextCountString?.toIntOrNull() ?: DEFAULT_NEXT_FIGURES_COUNT

            return NetworkGameSettings(lobby.id, lobby.players, level, duration, nonStandard,  nextCount)
        }
    }
}
