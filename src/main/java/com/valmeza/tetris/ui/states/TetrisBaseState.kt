/*
 * Base for the Tetris screens as jMonkeyEngine app states that build Lemur windows on the GUI node
 * and switch between states. Named Container windows live in a private map: win, createWindow and
 * getOrCreateWindow register them, and show, hide, hideAll and showOnly attach or detach them from
 * guiNode. Option pickers open a hidden window of option buttons, run the chosen callback, retitle
 * the launching button and return to the parent window. attachState records every new state in a
 * list shared by all instances, and switchStateFromLast later empties that list on the update
 * thread before attaching the next state.
 */
package com.valmeza.tetris.ui.states

import com.valmeza.common.store.LocalStore
import com.valmeza.tetris.common.TetrisGuiConstants
import com.valmeza.tetris.messages.Messages
import com.valmeza.tetris.ui.TetrisUI
import com.valmeza.tetris.ui.controls.ControlSet
import com.valmeza.tetris.ui.states.objs.ClickAction
import com.valmeza.tetris.ui.states.objs.OptionActionButton
import com.valmeza.tetris.ui.states.objs.OptionElement
import com.valmeza.tetris.ui.styles.TetrisValueRenderer
import com.jme3.app.Application
import com.jme3.app.state.AppState
import com.jme3.app.state.BaseAppState
import com.jme3.math.ColorRGBA
import com.jme3.renderer.Camera
import com.jme3.scene.Node
import com.jme3.scene.Spatial
import com.jme3.system.JmeSystem
import com.jme3.system.Platform
import com.simsilica.lemur.ActionButton
import com.simsilica.lemur.Command
import com.simsilica.lemur.Container
import com.simsilica.lemur.GuiGlobals
import com.simsilica.lemur.Insets3f
import com.simsilica.lemur.Label
import com.simsilica.lemur.ListBox
import com.simsilica.lemur.OptionPanelState
import com.simsilica.lemur.component.TbtQuadBackgroundComponent
import com.simsilica.lemur.list.SelectionModel

import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Subclasses are attached through the application's state manager. initialize must run before any
 * window helper, because each helper reads the lateinit camera, guiNode, tetris or msgs.
 */
abstract class TetrisBaseState : BaseAppState() {

    companion object {

        /**
         * Keys into the windows map; addOptionButton falls back to MAIN_WINDOW when no window is
         * passed.
         */
        const val MAIN_WINDOW = "main_window"
        const val SETTINGS_WINDOW = "settings_window"

        val log: Logger = LoggerFactory.getLogger(Companion::class.java)

        /**
         * Shared by every state instance, not kept per subclass. attachState appends to it, and
         * switchStateFromLast detaches each entry and then clears it.
         */
        var statesAttached: MutableList<BaseAppState> = ArrayList()

    }

    protected lateinit var camera: Camera
    /**
     * Owns the windows this state manages, keyed by name. hideAll and onDisable act only on
     * containers in this map.
     */
    private val windows = mutableMapOf<String, Container>()
    protected lateinit var guiNode: Node
    protected lateinit var tetris: TetrisUI
    protected lateinit var msgs: Messages

    /**
     * Reads through tetris, so it throws until initialize has set that lateinit field.
     */
    protected val localStore: LocalStore
        get() = tetris.localStore

    /**
     * Scale relative to a screen 720 pixels high. A camera 1080 pixels high gives 1080 / 720 =
     * 1.5, and one 480 high gives about 0.67.
     */
    val standardScale: Float
        get() = tetris.camera.height.toFloat() / 720f

    override fun initialize(app: Application) {
        // The cast throws ClassCastException if the state is attached to any application other
        // than TetrisUI.
        this.tetris = app as TetrisUI
        this.msgs = app.msgs
        this.guiNode = app.guiNode
        camera = app.camera
    }

    protected fun focus(win: Container) {
        GuiGlobals.getInstance().requestFocus(win)
    }

    protected fun insets() = insets(TetrisGuiConstants.INSETS_DEFAULT)


    protected fun insetsAll(all: Float) = Insets3f(all, all, all, all)

    protected fun insets(top: Float, left: Float, bottom: Float, right: Float) =
        Insets3f(top, left, bottom, right)

    /**
     * Uses the default insets on top, left and right, with only the bottom given by the caller.
     */
    protected fun insets(bottom: Float) = insets(
        TetrisGuiConstants.INSETS_DEFAULT,
        TetrisGuiConstants.INSETS_DEFAULT,
        bottom,
        TetrisGuiConstants.INSETS_DEFAULT
    )

    /**
     * Target width for centered windows is 90 percent of the camera width on every platform, so a
     * width of 1280 gives 1152.
     */
    protected val appMaxWidth: Float
        get() {
            val cameraWidth = camera.width
            return if (isDesktop) {
                cameraWidth * 0.9f
            } else {
                cameraWidth * 0.9f
            }
        }

    /**
     * Centers the window and scales it only when its unscaled size is too big for the screen. The
     * scale search starts at standardScale, grows in 0.1 steps until the scaled width reaches
     * appMaxWidth, then shrinks in 0.05 steps until both width and height fit. Example at 1280 by
     * 720 with a 500 by 300 window: growing stops near 2.4 (1200 wide), and shrinking stops near
     * 2.3 (1150 wide, 690 high).
     */
    protected fun center(win: Container) {
        var pref = win.preferredSize.clone()
        var screenScale = standardScale
        pref.multLocal(screenScale)
        val height = camera.height
        val width = camera.width
        val maxWidth = appMaxWidth

        val coe = height / TetrisGuiConstants.FONT_BUTTON
        log.debug("coe: {} - {}", coe, height)

        while (pref.x < maxWidth) {
            screenScale += 0.1f
            pref = win.preferredSize.clone()
            pref.multLocal(screenScale)
            log.debug("grow: pref.x = {}, maxWidth: {}, sScale: {}", pref.x, maxWidth, screenScale)
        }

        while (pref.x > maxWidth || pref.y > height) {
            screenScale -= 0.05f
            pref = win.preferredSize.clone()
            pref.multLocal(screenScale)
            log.debug("shrink: pref.x = {}, maxWidth: {}, sScale: {}", pref.x, maxWidth, screenScale)
        }

        log.debug("standardScale: {}", screenScale)
        val pref2 = win.preferredSize.clone()
        pref2.multLocal(screenScale)
        log.debug("win.size: {}", win.preferredSize)
        log.debug("window scale: {}", screenScale)
        log.debug("pref: {}", pref2)

        // The scale is applied only when the unscaled window is wider than maxWidth or taller than
        // the screen. Otherwise the window fits and is placed at its unscaled size.
        if (win.preferredSize.x > maxWidth || win.preferredSize.y > height) {
            // Lemur panels hang down from their translation, so top is the upper edge that puts
            // the scaled window's middle at half the screen height. height / 2 is integer
            // division.
            val top = height / 2 + pref2.y / 2f
            win.setLocalTranslation((width - pref2.x) / 2, top, 0f)
            log.error("win.preferredSize.x: {}", win.preferredSize.x)
            win.setLocalScale(screenScale)
        } else {
            log.debug("fittable")
            // The example above takes this branch, because 500 fits within 1152 and 300 fits
            // within 720. The window is placed unscaled at x = (1280 - 500) / 2 = 390 and y = 360
            // + 150 = 510.
            val top = height / 2 + win.preferredSize.y / 2f
            win.setLocalTranslation((width - win.preferredSize.x) / 2, top, 0f)
        }
    }

    /**
     * Places the window 20 pixels in from the right edge, vertically centered. Unlike center it
     * only shrinks: from standardScale it drops 0.05 per step until the width is at most 40
     * percent of the screen and the height fits, and the resulting scale is always applied.
     */
    protected fun right(win: Container) {
        var pref = win.preferredSize.clone()
        var screenScale = standardScale
        pref.multLocal(screenScale)
        val height = camera.height
        val width = camera.width

        while (pref.x > width * 0.4f || pref.y > height) {
            screenScale -= 0.05f
            pref = win.preferredSize.clone()
            pref.multLocal(screenScale)
        }

        val top = height / 2 + pref.y / 2f
        val left = 20f // Отступ от правого края
        win.setLocalTranslation(width - pref.x - left, top, 0f)
        win.setLocalScale(screenScale)
    }

    /**
     * Returns the container under name, creating and registering an empty one on first use. A
     * newly created container is not attached to guiNode.
     */
    protected fun win(name: String): Container {
        return windows.getOrPut(name) { Container() }
    }

    /**
     * Always puts a fresh container under name. The previous one only leaves the map, so if it is
     * attached it stays on guiNode and later hideAll calls no longer reach it.
     */
    protected fun winRecreate(name: String): Container {
        val w = Container()
        windows[name] = w
        return w
    }

    /**
     * Registers and centers the window without attaching it, so it stays invisible until show is
     * called. Popup and list windows are built this way.
     */
    protected fun createHiddenWindow(name: String, title: String? = null): Container {
        return getOrCreateWindow(name, title, false, false)
    }

    protected fun getOrCreateWindow(
        name: String,
        title: String? = null,
        setFocus: Boolean = true,
        visibleOnCreate: Boolean = true
    ): Container {
        // Checked before win() registers the name, so the title is added only on the first call
        // and repeated calls do not stack title labels.
        val isNew = name !in windows
        // The background cast on the next line throws unless the style gave the container a
        // TbtQuadBackgroundComponent.
        val window = win(name)
        (window.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.BACKGROUND_COLOR
        // A window that already exists already has its title
        if (title != null && isNew) {
            addWindowTitle(window, title)
        }
        // Centering runs on every call, so a window whose content grew since the last call is
        // placed again.
        center(window)
        if (visibleOnCreate) {
            guiNode.attachChild(window)
            if (setFocus) {
                focus(window)
            }
        }
        return window
    }

    /**
     * Unlike getOrCreateWindow, this always starts from an empty container via winRecreate, so the
     * title is added every time and earlier content is discarded.
     */
    protected fun createWindow(
        name: String,
        title: String? = null,
        setFocus: Boolean = true,
        visibleOnCreate: Boolean = true
    ): Container {
        val window = winRecreate(name)
        (window.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.BACKGROUND_COLOR
        if (title != null) {
            addWindowTitle(window, title)
        }
        center(window)
        if (visibleOnCreate) {
            guiNode.attachChild(window)
            if (setFocus) {
                focus(window)
            }
        }
        return window
    }

    protected fun addWindowTitle(
        window: Container,
        titleText: String,
        fontSize: Float = TetrisGuiConstants.FONT_MAIN_TITLE
    ): Label {
        val label = window.addChild(Label(titleText))
        label.fontSize = fontSize
        // A zero bottom inset keeps the title tight against the first child below it.
        label.insets = Insets3f(
            TetrisGuiConstants.INSETS_DEFAULT,
            TetrisGuiConstants.INSETS_DEFAULT,
            0f,
            TetrisGuiConstants.INSETS_DEFAULT
        )
        // Steps the font down one point at a time while the whole window is wider than the screen.
        while (window.preferredSize.x > camera.width) {
            log.info("width: {} too wide", window.preferredSize.x)
            label.fontSize = label.fontSize - 1f
        }
        return label
    }

    protected fun addLabel(window: Container, text: String) =
        window.addChild(Label(text)).apply {
            insets = insets()
            fontSize = TetrisGuiConstants.FONT_INFO_LABEL
        }

    /**
     * Sets three quarters of the info-label size, not three quarters of the label's current size.
     */
    protected fun setSmallerFontSize(label: Label): Label {
        label.fontSize = TetrisGuiConstants.FONT_INFO_LABEL * 0.75f
        return label
    }

    /**
     * Adds the button as the window's next child, with default insets and the button font. The
     * returned ActionButton lets callers recolor it.
     */
    protected fun addButton(window: Container, buttonText: String, action: () -> Unit) =
        window.addChild(
            ActionButton(
                ClickAction(buttonText, action)
            )
        ).apply {
            insets = insets()
            fontSize = TetrisGuiConstants.FONT_BUTTON
        }

    /**
     * The OptionActionButton type marks option entries, so addButton4List can find them among a
     * window's children when it refreshes highlights.
     */
    protected fun addOptionActionButton(window: Container, buttonText: String, action: () -> Unit) =
        window.addChild(
            OptionActionButton(
                ClickAction(buttonText, action)
            )
        ).apply {
            insets = insets()
            fontSize = TetrisGuiConstants.FONT_BUTTON
        }

    /**
     * Same as addButton but with zero insets, packing buttons edge to edge.
     */
    protected fun addButtonWithoutInsets(window: Container, buttonText: String, action: () -> Unit) =
        window.addChild(
            ActionButton(
                ClickAction(buttonText, action)
            )
        ).apply {
            insets = Insets3f(0f, 0f, 0f, 0f)
            fontSize = TetrisGuiConstants.FONT_BUTTON
        }

    /**
     * The click detaches every window of this state before attaching btnWindow, so only the target
     * window stays visible.
     */
    protected fun addButton4Win(window: Container, buttonText: String, btnWindow: Container) =
        addButton(window, buttonText) {
            hideAll()
            show(btnWindow)
        }

    /**
     * Fills newWin with one button per option. A click runs the option callback, retitles
     * theButton with the option value, hides all windows and shows parentWin. The button whose
     * value equals current is yellow, and the others get the default color.
     */
    protected fun <T> populateOptions(
        parentWin: Container, // Окно, куда вернуться
        newWin: Container,    // Окно, где лежат кнопки
        theButton: ActionButton, // Главная кнопка
        updateTitle: (ActionButton, T) -> Unit, // Как обновить кнопку
        options: List<OptionElement<T>>,        // Список вариантов
        current: T                              // Текущее значение
    ) {
        options.forEach { option ->
            addOptionActionButton(newWin, option.title) {
                option.callback()
                updateTitle(theButton, option.value)
                hideAll()
                windows.remove(newWin.name)
                show(parentWin)
            }.apply {
                // Сохраняем значение для возможной подсветки; enums as ordinals, as jME user data
                // takes no enum
                setUserData("optionValue", option.value.let { if (it is Enum<*>) it.ordinal else it })
                setButtonDefault(this)
                // Equality here uses the original value, not the stored ordinal, so enum options
                // compare directly.
                if (option.value == current) setButtonYellow(this)
            }
        }
    }

    /**
     * Builds the popup once, at creation, under a random UUID key, so each popup gets its own map
     * entry and never replaces another window. The popup holds the message and a gray back button
     * that returns to window. The returned gray button opens the popup centered.
     */
    protected fun addButton4Popup(window: Container, buttonText: String, winTitle: String, winMessage: String): ActionButton {
        val uuid = UUID.randomUUID().toString()

        val popupWin = createHiddenWindow(uuid, winTitle).apply {
            addLabel(this, winMessage)
            addButton(this, msgs.back) {
                windows.remove(this.name)
                hideAll()
                show(window)
            }.apply { setButtonGray(this) }
        }

        return addButton(window, buttonText) {
            hideAll()
            show(popupWin)
            center(popupWin)
        }.apply { setButtonGray(this) }
    }

    /**
     * Builds a picker: a button in window that opens a hidden window of option buttons plus a back
     * button. Picking an option runs its callback, retitles the button through updateTitle and
     * returns to window. currentValue is read at build time to set the title and highlight, and
     * read again on each opening, so changes made elsewhere show up.
     */
    protected fun <T> addButton4List(
        window: Container,
        buttonText: String,
        winTitle: String,
        options: List<OptionElement<T>>,
        updateTitle: (ActionButton, T) -> Unit,  // Функция обновления текста кнопки
        currentValue: () -> T                   // Лямбда для получения текущего значения
    ): ActionButton {
        val uuid = UUID.randomUUID().toString()
        val win = createHiddenWindow(uuid, winTitle)

        val theButton = addButton(window, buttonText) {
            hideAll()
            show(win)
            center(win)

            // Подсвечиваем текущее значение при открытии меню
            val current = currentValue()
            // Resets every option button to the default color, then makes the matching one yellow.
            // Other children, such as the title label and the back button, fail the type check and
            // keep their colors.
            win.children.forEach { child ->
                if (child is OptionActionButton) {
                    setButtonDefault(child)

                    // Проверяем сохраненное значение
                    val optionValue = child.getUserData<Any>("optionValue")

                    // Для enum сравниваем по ordinal
                    val isCurrent = when {
                        // Example: a current enum at ordinal 2 matches the button whose stored
                        // user data is Int 2. Non-enum values such as Int or Boolean go to the
                        // equals branch.
                        current is Enum<*> && optionValue is Int -> current.ordinal == optionValue
                        else -> optionValue == current
                    }

                    if (isCurrent) {
                        setButtonYellow(child)
                    }
                }
            }

        }

        // Получаем текущее значение для инициализации подсветки
        val current = currentValue()

        options.forEach { option ->
            addOptionActionButton(win, option.title) {
                option.callback()
                updateTitle(theButton, option.value)
                hideAll()
                windows.remove(win.name)
                show(window)
            }.apply {
                // Сохраняем значение для возможной подсветки
                val optionValue = option.value
                setUserData("optionValue", when (optionValue) {
                    is Enum<*> -> optionValue.ordinal
                    else -> optionValue
                })
                setButtonDefault(this)
                if (option.value == current) setButtonYellow(this)
            }
        }

        // Added after the options, so the back button sits below them.
        setButtonGray(addButton(win, msgs.back) {
            windows.remove(win.name)
            hideAll()
            show(window)
        })

        // Инициализируем текущее значение
        updateTitle(theButton, currentValue())

        return theButton
    }

    /**
     * Detaching every window and clearing the map means a re-enabled state starts with no windows,
     * and win() hands out new empty containers.
     */
    override fun onDisable() {
        log.debug("onDisable: {}", javaClass)
        hideAll()
        windows.clear()
    }

    /**
     * Detaches instances of clazz one per pass until the state manager reports none left, because
     * getState returns a single match per call.
     */
    protected fun detachState(clazz: Class<out AppState>) {
        val sm = tetris.stateManager
        var state = sm.getState(clazz)
        while (state != null) {
            sm.detach(state)
            state = sm.getState(clazz)
        }
        sm.detach(sm.getState(clazz))
    }

    override fun cleanup(app: Application) {
        log.info("cleanup")
    }

    protected fun detachState(state: BaseAppState) {
        detachState(state.javaClass)
    }

    /**
     * Records the state in the shared list before attaching it, so a later switchStateFromLast
     * from any state can detach it.
     */
    protected fun attachState(newState: BaseAppState) {
        val sm = tetris.stateManager
        statesAttached.add(newState)
        log.debug("lastStateAttached/newState: {}", newState::class.java)
        sm.attach(newState)
    }

    /**
     * Detaches every attached state of this state's class, which includes this one, then attaches
     * newState. Other states recorded in statesAttached stay attached.
     */
    protected fun switchState(newState: BaseAppState) {
        detachState(javaClass)
        attachState(newState)
    }

    /**
     * The work is queued with application.enqueue, so the states change on the update thread
     * rather than inside the current call. Each recorded state is detached by class unless it
     * shares newState's class. Then this state's class is detached, the list is cleared, and
     * newState is attached and recorded.
     */
    protected fun switchStateFromLast(newState: BaseAppState) {
        application.enqueue(Runnable {
            log.info("detach: states count: {}", statesAttached.size)

            statesAttached.forEach {
                log.info("detach: state: {}", it::class.java.simpleName)
                if (newState.javaClass == it.javaClass) {
                    log.info("same state no switching, could be issue?")

                } else {
                    log.info("switchStateFromLast, lastStateAttached: {}", it::class.java)
                    detachState(it)
                }
            }
            log.info("detach: this: {}", this::class.java.simpleName)
            detachState(javaClass)
            statesAttached.clear()
            attachState(newState)
        })
    }

    /**
     * Needs an attached OptionPanelState; if none is attached, op is null and the show call
     * throws.
     */
    protected fun showError(title: String?, error: String?) {
        val op = getState(OptionPanelState::class.java)
        op.show(title, error)
    }

    /**
     * Each navigation entry below builds a new state instance and hands it to switchStateFromLast,
     * so the switch waits for the update thread.
     */
    fun onPrivacyPolicy() {
        switchStateFromLast(TetrisPrivacyPolicyState())
    }

    fun onMainMenu() {
        switchStateFromLast(TetrisMainMenuState())
    }

    fun onHighScores() {
        switchStateFromLast(TetrisHighScoreState())
    }

    fun onAbout() {
        switchStateFromLast(TetrisAboutState())
    }

    fun onNewGame() {
        switchStateFromLast(TetrisNewGameState())

    }

    /**
     * Identity comparison is exact here because Platform.Os values are enum constants.
     */
    protected val isAndroid: Boolean
        get() = JmeSystem.getPlatform().os === Platform.Os.Android

    /** The control set while none is saved: buttons on Android, none on the desktop. */
    protected val platformControlSet: ControlSet
        get() = if (isAndroid) ControlSet.STANDARD else ControlSet.NONE

    /**
     * True only on Windows, Linux and macOS. Android and any other OS reported by JmeSystem count
     * as not desktop.
     */
    protected val isDesktop: Boolean get() {
        val pt = JmeSystem.getPlatform()
        val isWin = pt.os === Platform.Os.Windows
        val isLinux = pt.os === Platform.Os.Linux
        val isMac = pt.os === Platform.Os.MacOS
        return isWin || isLinux || isMac
    }




    /**
     * The URL comes from msgs and is handed to the browser consumer on TetrisUI.
     */
    fun onOpenPrivacyPolicyInBrowser() {
        log.info("userlang: {}", System.getProperty("user.language"))
        tetris.openInBrowser.accept(msgs.privacyPolicyUrl)
    }

    fun onOpenGooglePlayStore() {
        tetris.openInBrowser.accept("https://play.google.com/store/apps/details?id=YOUR_APP_ID")
    }

    fun onOpenItchIo() {
        tetris.openInBrowser.accept("https://games-studio.example/tetris5min")
    }


    /**
     * Any exception from the contentDescription consumer is logged and swallowed, so a failing
     * platform hook does not interrupt the caller.
     */
    fun updateContentDescription(description: String) {
        try {
            tetris.contentDescription.accept(description)
        } catch (e: Exception) {
            log.error("error", e)
        }
    }

    /**
     * A name not in the map is ignored.
     */
    protected fun hide(name: String) {
        windows[name]?.let { hide(it) }
    }

    protected fun hide(win: Container) {
        win.removeFromParent()
    }

    /**
     * Detaches only the containers in this state's map; windows of other states and other guiNode
     * children stay attached.
     */
    protected fun hideAll() {
        windows.values.forEach(Container::removeFromParent)
    }

    /**
     * Does nothing for a name not in the map. center defaults to false here but to true in
     * showOnly.
     */
    protected fun show(name: String, center: Boolean = false) {
        val window = windows[name]
        log.info("show, {}, window: {}", name, window)
        log.info("window.parent: {}", window?.parent)
        window?.let {
            show(it)
            if (center) center(it)
        }
    }

    protected fun showOnly(name: String, center: Boolean = true) {
        hideAll()
        show(name, center)
    }

    protected fun show(window: Container, center: Boolean = false) {
        guiNode.attachChild(window)
        if (center) center(window)
    }
    /**
     * Adds a single-selection ListBox with the items in order and no insets. selectedIndex is
     * applied only when it is a valid index, so an empty items list with the default 0 leaves
     * nothing selected. The slider is always culled, so no scrollbar is drawn. Each click passes
     * the ListBox itself to onClick, which can read its selection.
     */
    protected fun <T> createListBox(
        container: Container,
        items: List<T>,
        visibleItems: Int,
        selectedIndex: Int = 0,
        renderer: (T) -> String,
        onClick: (ListBox<T>) -> Unit
    ): ListBox<T> {
        return container.addChild(ListBox<T>())
            .apply {
                insets = insetsAll(0f)

                // Настройка размера и скроллинга
                setVisibleItems(visibleItems)

                // Скроллбар всегда скрыт
                slider.cullHint = Spatial.CullHint.Always

                // Заполнение данными
                items.forEach { model.add(it) }
                selectionModel.selectionMode = SelectionModel.SelectionMode.Single

                if (selectedIndex in items.indices) {
                    selectionModel.setSelection(selectedIndex)
                }

                // Кастомный рендерер с использованием переданной лямбды
                cellRenderer = TetrisValueRenderer<T>(toString = { renderer(it) })

                addCommands(ListBox.ListAction.Click, Command {
                    onClick(this)
                })
            }
    }

    fun onExit() {
        tetris.stop()
    }

    /**
     * Example: range 1..3 yields three options with values 1, 2 and 3, titles from formatOption,
     * and callbacks that call onSelect with that number.
     */
    protected fun createNumericOptions(
        range: IntRange,
        formatOption: (Int) -> String,
        onSelect: (Int) -> Unit
    ): List<OptionElement<Int>> {
        return range.map { n ->
            OptionElement(
                title = formatOption(n),
                value = n,
                callback = { onSelect(n) }
            )
        }
    }

    /**
     * Same mapping for any list, keeping its order; duplicate values give duplicate options.
     */
    protected fun <T> createListOptions(
        values: List<T>,
        formatOption: (T) -> String,
        onSelect: (T) -> Unit
    ): List<OptionElement<T>> {
        return values.map { value ->
            OptionElement(
                title = formatOption(value),
                value = value,
                callback = { onSelect(value) }
            )
        }
    }

    /**
     * On is listed first, so its button appears above Off.
     */
    protected fun createBooleanOptions(onSelect: (Boolean) -> Unit): List<OptionElement<Boolean>> {
        return listOf(
            OptionElement(msgs.on, true) { onSelect(true) },
            OptionElement(msgs.off, false) { onSelect(false) }
        )
    }

    /**
     * Each setButton helper casts the background, so it throws ClassCastException on a button
     * whose style gives another background component.
     */
    protected fun setButtonGray(button: ActionButton) {
        (button.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.BUTTON_COLOR_GRAY
    }
    protected fun setButtonBlue(button: ActionButton) {
        (button.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.BUTTON_COLOR_BLUE
    }

    protected fun setButtonYellow(button: ActionButton) {
        (button.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.BUTTON_COLOR_YELLOW
    }

    protected fun setButtonDefault(button: ActionButton) {
        (button.background as TbtQuadBackgroundComponent).color = TetrisGuiConstants.BUTTON_COLOR_DEFAULT
    }

    protected fun setLabelRed(label: Label) {
        label.color = ColorRGBA.Red
    }

    protected fun setLabelYellow(label: Label) {
        label.color = ColorRGBA.Yellow
    }

    /**
     * The fontSize argument overrides the info-label size that addLabel sets.
     */
    protected fun addCongratulationLabel(
        window: Container,
        text: String,
        fontSize: Float = TetrisGuiConstants.FONT_INFO_SMALL
    ): Label {
        return addLabel(window, text).apply {
            color = ColorRGBA.Yellow
            this.fontSize = fontSize
        }
    }
    /**
     * With no window given, the picker button goes into MAIN_WINDOW, creating that container if it
     * is not yet registered. The created button is not returned.
     */
    protected fun <T> addOptionButton(
        buttonText: String,
        winTitle: String,
        options: List<OptionElement<T>>,
        updateTitle: (ActionButton, T) -> Unit,
        window: Container? = null,
        currentValue: () -> T
    ) {
        val win = window ?: win(MAIN_WINDOW)
        addButton4List(
            window = win,
            buttonText = buttonText,
            winTitle = winTitle,
            options = options,
            updateTitle = updateTitle,
            currentValue = currentValue
        )
    }

    fun closeChild(child: AppState) {

    }



}
