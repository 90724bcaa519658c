/*
 * Holds user-facing text as a flat set of mutable string properties, each set to the shared
 * placeholder DEF, plus a LinkedHashMap for extra key-value entries that keeps the order in which
 * they were added. There is no lookup, fallback or checking here: callers read and write the
 * properties directly. A property that was never assigned can be spotted only because it still
 * equals DEF. Jackson is used only to put @JsonIgnore on that constant.
 */
package com.valmeza.tetris.messages

import com.fasterxml.jackson.annotation.JsonIgnore

import java.util.LinkedHashMap

/**
 * Localized UI text. Every message starts out as [DEF] until it is set.
 */
class Messages {

    /** Additional messages, kept in insertion order. */
    val map: MutableMap<String, String> = LinkedHashMap()

    /**
     * Each var has a public getter and setter and accepts any string, including an empty one, so a
     * value stays exactly as assigned until it is replaced.
     */
    var title: String = DEF
    var gameOver: String = DEF
    var startLevel: String = DEF
    var toStart: String = DEF
    var toExit: String = DEF
    var time: String = DEF
    var score: String = DEF
    var newGame: String = DEF
    var language: String = DEF

    var ru: String = DEF
    var en: String = DEF
    var es: String = DEF
    var de: String = DEF
    var fr: String = DEF
    var ko: String = DEF
    var ja: String = DEF
    var zh: String = DEF
    var it: String = DEF

    var level: String = DEF
    var version: String = DEF
    var about: String = DEF
    var mainMenu: String = DEF
    var comingSoon: String = DEF
    var comingSoonItems: String = DEF
    var itchIo: String = DEF

    var gamePlayInfo: String = DEF
    var gameSettings: String = DEF
    var saveSettings: String = DEF
    var gameDuration: String = DEF
    var nonStandardFigures: String = DEF
    var nextFiguresCount: String = DEF
    var nextFigures: String = DEF
    var settings: String = DEF

    var privacyPolicy: String = DEF
    var privacyPolicyText: String = DEF
    var inBrowser: String = DEF
    var privacyPolicyUrl: String = DEF

    var highScore: String = DEF
    var networkGame: String = DEF

    var networkGameComingSoon: String = DEF
    var information: String = DEF

    /**
     * The lobby and connection texts below are ordinary fields like the rest, so callers reach
     * them by property name; map is the only store here that is looked up by a string key.
     */
    var createGame: String = DEF
    var joinGame: String = DEF
    var cancel: String = DEF
    var refresh: String = DEF
    var noLobbiesAvailable: String = DEF
    var gameName: String = DEF
    var players: String = DEF
    var playersInGame: String = DEF
    var startGame: String = DEF
    var needMorePlayers: String = DEF
    var leaveLobby: String = DEF
    var gameLobby: String = DEF
    var createNetworkGame: String = DEF

    var initializing: String = DEF
    var connectingToServer: String = DEF
    var connectedToServer: String = DEF
    var failedToConnectToServer: String = DEF
    var connectionError: String = DEF
    var gameStarted: String = DEF
    var failedToCreateLobby: String = DEF
    var failedToJoinLobby: String = DEF
    var failedToStartGame: String = DEF

    var advancedFigures: String = DEF
    var gameInfo: String = DEF
    var levelShort: String = DEF
    var timeShort: String = DEF
    var advancedShort: String = DEF
    var on: String = DEF
    var off: String = DEF
    var minutes: String = DEF

    /**
     * The Format properties are stored as given; this class applies no formatting and does not
     * check their contents.
     */
    var levelFormat: String = DEF
    var nonStandardFiguresFormat: String = DEF
    var gameDurationFormat: String = DEF

    var highScoreEntryFormat: String = DEF
    var noHighScores: String = DEF
    var standardFiguresHighScores: String = DEF
    var advancedFiguresHighScores: String = DEF
    var errorLoadingHighScores: String = DEF
    var back: String = DEF
    var selectHighScoreCategory: String = DEF
    var me: String = DEF

    var congratulationsWinner: String = DEF
    var congratulationsRecord: String = DEF
    var congratulationsTopTen: String = DEF
    var currentStandings: String = DEF
    var finalStandings: String = DEF
    var bestScore: String = DEF
    var networkGameOver: String = DEF

    var floatingFigures: String = DEF

    var scoring: String = DEF
    var scoringExplanation: String = DEF
    var networkGameExplanation: String = DEF

    var controlSet: String = DEF
    var controlSetPreview: String = DEF

    var controlSetNone: String = DEF
    var controlSetStandard: String = DEF
    var controlSetRotatedSwap: String = DEF
    var controlSetVerticalCompact: String = DEF
    var controlSetVerticalCompact2: String = DEF

    /**
     * DEF is a compile-time constant shared by every instance, so comparing any property to it
     * shows whether that message was set. A real message whose text is exactly "<not set>" would
     * look unset.
     */
    companion object {
        /** Default value of every message until it is set. */
        @JsonIgnore
        const val DEF = "<not set>"
    }
}
