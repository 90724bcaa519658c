package com.valmeza.tetris.ui.states

import com.valmeza.tetris.client.PlayerColorService
import com.valmeza.tetris.client.TetrisClient
import com.valmeza.tetris.client.TetrisGameClient
import com.valmeza.tetris.common.TetrisGameSettings
import com.valmeza.tetris.common.TetrisGuiConstants
import com.valmeza.tetris.logic.Coo
import com.valmeza.tetris.logic.Glass
import com.valmeza.tetris.logic.figure.DefGlassSizes
import com.valmeza.tetris.logic.figure.FigureThe
import com.valmeza.tetris.logic.figure.provider.ClientFigureProvider
import com.valmeza.tetris.messages.PlayerStanding
import com.valmeza.tetris.score.ScoreManagerFactory
import com.valmeza.tetris.ui.drawer.GlassDrawer
import com.jme3.app.Application
import com.jme3.math.ColorRGBA
import com.jme3.math.Vector3f
import com.simsilica.lemur.Container
import com.simsilica.lemur.Label
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Network multiplayer game state.
 * Shows live standings of all players next to the glass.
 */
class TetrisNetworkGameState(
    settings: TetrisGameSettings,
    private val tetrisClient: TetrisClient,
    private val gameId: UUID
) : TetrisGameStateBase(settings) {

    private lateinit var gameClient: TetrisGameClient

    // Standings display components
    private lateinit var standingsWindow: Container
    private lateinit var playerLabels: MutableMap<String, Label>
    private var standingsWindowPositioned = false

    companion object {
        const val STANDINGS_WINDOW = "standings_window"
    }

    override val isNetworkGame: Boolean = true
    private val log: Logger = LoggerFactory.getLogger(TetrisNetworkGameState::class.java)

    override fun initialize(app: Application) {
        super.initialize(app)
    }

    override fun initFiguresAndGlass() {
        // Load figures according to the non-standard figures setting
        initGlass(DefGlassSizes.loadFigures(settings.useNonStandardFigures))
    }

    private fun initGameClient() {
        // Throws if the client has no game client yet, so this state requires one before it is
        // enabled.
        gameClient = tetrisClient.getGameClient()!!
    }

    override fun onEnable() {
        super.onEnable()
        
        // Initialize networking components
        initGameClient()
        // The window and label map must exist before callbacks are registered, because
        // updateStandings uses both lateinit fields.
        initNetworkUI()
        registerCallbacks()
    }

    private fun initNetworkUI() {
        // Initialize standings display below next figures
        val screenWidth = tetris.camera.width
        
        // Create single standings window positioned below next figures
        standingsWindow = win(STANDINGS_WINDOW)
        val standingsWidth = screenWidth / 4f // Fixed width for standings display
        standingsWindow.preferredSize = Vector3f(standingsWidth, tetris.camera.height / 3f, 1f)
        // Position will be updated dynamically when initFigure is called
        standingsWindow.setLocalTranslation(screenWidth - standingsWidth, tetris.camera.height.toFloat(), 0f)
        
        // Initialize player labels map
        playerLabels = mutableMapOf()
        
        // Add standings window to the GUI
        guiNode.attachChild(standingsWindow)
    }

    private fun registerCallbacks() {
        
        gameClient.onGameStandingsUpdate { standings ->
            updateStandings(standings)
        }
        
        gameClient.onGameEnded { finalStandings ->
            log.info("Game ended with final standings: $finalStandings")
            showGameOverWithStandings(finalStandings)
        }
        // TetrisClient.onGameStarted already subscribed the game client to the game events
    }

    private fun updateStandings(standings: Map<String, PlayerStanding>) {
        // Standings arrive through a client callback, so scene changes are queued to run on the
        // application's update thread.
        tetris.enqueue {
            // Clear existing labels
            playerLabels.values.forEach { it.removeFromParent() }
            // Labels are rebuilt from scratch on every update, so the map always matches the
            // latest standings.
            playerLabels.clear()
            
            // Create labels for each player in the standings window
            standings.values.sortedBy { it.position }.forEach { standing ->
                // Skip players that haven't been resolved yet (null names)
                val playerName = tetrisClient.getPlayerShortNameById(standing.playerId)

                // A player without a resolved name gets no label and is not counted in the map,
                // which also lowers the height computed for the window.
                if (playerName != null) {
                    val labelText = "${playerName}: ${standing.score}"
                    val label = addLabel(standingsWindow, labelText)
                    if (isAndroid) {
                        label.fontSize = TetrisGuiConstants.FONT_INFO_TINY_ANDROID
                    } else {
                        label.fontSize = TetrisGuiConstants.FONT_INFO_TINY
                    }
                    val playerColor = tetrisClient.getPlayerColorById(standing.playerId)
                    label.color = PlayerColorService.getColorByName(playerColor)

                    // Mark eliminated players in gray with a leading dash
                    if (!standing.stillInGame) {
                        // Gray replaces the player color for anyone no longer in the game.
                        label.color = ColorRGBA.DarkGray
                        // Keeps the label to a single dash prefix.
                        if (!label.text.startsWith("-")) {
                            label.text = "- " + label.text
                        }
                    }
                    playerLabels[standing.playerId] = label
                }
            }
            // Once the box has its place beside the glass, its height follows the players shown
            if (standingsWindowPositioned) {
                val standingsWidth = standingsWindow.preferredSize.x
                standingsWindow.preferredSize = Vector3f(standingsWidth, standingsHeight(standingsWidth, drawer.calculateCellSize()), 1f)
            }
        }
    }

    private fun showGameOverWithStandings(finalStandings: List<PlayerStanding>) {
        // Always use network UI for network games
        detachState(TetrisGameOverState::class.java)
        // If the current player is missing from the final standings, the local glass score is used
        // instead.
        val currentPlayerStanding = finalStandings.find { it.playerId == gameClient.playerId }
        val currentScore = currentPlayerStanding?.score?.toLong() ?: glass.currentScore
        val currentPlayerId = gameClient.playerId

        // Use network-specific game over state with simplified UI
        switchState(TetrisNetworkGameOverState(settings, currentScore, finalStandings, currentPlayerId, tetrisClient))
    }
    
    /**
     * Wraps each player's line to the window's width and calculates the height its lines need,
     * at least 0.5 cellSize padding + 1.2 cellSize per row
     */
    private fun standingsHeight(standingsWidth: Float, cellSize: Float): Float {
        val textWidth = standingsWidth - (standingsWindow.insets?.let { it.min.x + it.max.x } ?: 0f)
        val linesHeight = playerLabels.values.sumOf { label ->
            label.maxWidth = textWidth - label.insets.min.x - label.insets.max.x
            label.preferredSize.y.toDouble()
        }.toFloat()
        return maxOf(linesHeight, (playerLabels.size.coerceAtLeast(1) * 1.2f + 0.5f) * cellSize)
    }

    /**
     * Calculate and set position for standings window below next figures
     */
    private fun positionStandingsWindowBelowNextFigures() {
        log.info("positionStandingsWindowBelowNextFigures")
        try {
            // Get positioning coordinates from drawer
            val nextFiguresEndY = drawer.getNextFiguresEndY()
            val afterGlassX = drawer.getAfterGlassX()
            
            log.info("nextFiguresEndY: $nextFiguresEndY, afterGlassX: $afterGlassX")
            
            // Calculate cell size to position standings below next figures
            val cellSize = drawer.calculateCellSize()
            
            // Set standings window width to fit remaining right space but max 8 cellSize
            val remainingRightSpace = camera.width - (afterGlassX - 0.5f * cellSize)
            // Example: with a cell size of 30 and 400 px remaining, the width becomes min(400,
            // 240) = 240.
            val standingsWidth = minOf(remainingRightSpace, cellSize * 8)
            
            standingsWindow.preferredSize = Vector3f(standingsWidth, standingsHeight(standingsWidth, cellSize), 1f)
            
            // Position standings window by 0.5 cellSize left and 1.5 cellSize up
            val standingsX = afterGlassX - 0.5f * cellSize
            val standingsY = nextFiguresEndY - 1.5f * cellSize
            
            standingsWindow.setLocalTranslation(standingsX, standingsY, 0f)
            
            standingsWindowPositioned = true
            
        } catch (e: Exception) {
            // On failure, standingsWindowPositioned stays false.
            log.debug("Could not position standings window: ${e.message}")
        }
    }

    override fun update(tpf: Float) {
        super.update(tpf)
        // The Long score is narrowed to Int, so values above Int.MAX_VALUE wrap around. The score
        // is sent on every frame.
        val score = glass.currentScore.toInt()
        gameClient.updateScore(score)
        if (!initFigureProcessed) {
            initFigure(glass)
            // Positioning runs after initFigure so the drawer's next-figure and glass coordinates
            // are available.
            positionStandingsWindowBelowNextFigures()
        }
    }

    override fun onDisable() {
        super.onDisable()
        hideAll()
    }

    override fun initGlass(figures: List<FigureThe>) {
        val screenSize = tetris.camera
        val clientFigureProvider = ClientFigureProvider(tetrisClient.getNatsClient(), tetrisClient.getQNamer(), gameId)
        
        // Create score manager for network games
        val scoreManager = ScoreManagerFactory.createScoreManager()
        log.info("Network game started with scoring system: ${settings.scoringSystem}")
        
        glass = Glass(
            DefGlassSizes.DEF_WIDTH,
            DefGlassSizes.DEF_HEIGHT,
            settings.startingLevel,
            figures,
            DefGlassSizes.LEVEL_DURATION,
            clientFigureProvider,
            scoreManager,
            ::createFlyingCell
        )
        
        // Configure multiplayer game with limited next figures and time
        glass.nextFiguresCount = settings.nextFiguresCount
        // Converts minutes to seconds, for example 3 minutes becomes 180.
        glass.gameDurationSeconds = settings.gameDurationMinutes * 60 // Set game duration
        // Initialize drawer
        drawer = GlassDrawer(
            node = glassNode,
            glass = glass,
            materials = tetris.materialStore,
            size = Coo(screenSize.width, screenSize.height),
            isNetworkGame = true,
            controlSet = currentControlSet
        )
        
        guiNode.attachChild(glassNode)
    }

    /**
     * finalScore is not sent. The server is told only that the game has ended, and the game over
     * screen comes from the onGameEnded callback.
     */
    override fun doEndGame(finalScore: Long) {
        // Notify server of game end
        gameClient.updateGameStatus(false)
    }
}
