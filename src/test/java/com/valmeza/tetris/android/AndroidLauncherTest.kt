/*
 * Runs the Android launcher under Robolectric through create, start, resume, pause, stop and
 * destroy. The TetrisUI it holds must reach the main menu and serve the platform hooks: store,
 * browser, content description and cutout offset. A second test checks that AndroidLocalStore
 * keeps value types across a save and reload, and that a store built without a context writes
 * nothing lasting. Harness fields are read by reflection from AndroidHarness.
 */
package com.valmeza.tetris.android

import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.view.DisplayCutout
import android.view.ViewGroup
import android.view.WindowInsets
import com.valmeza.tetris.ui.TetrisUI
import com.jme3.app.AndroidHarness
import com.simsilica.lemur.Button
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidLauncherTest {

    /** A harness field; Any in the signature keeps android.* out of JUnit's scan outside the sandbox. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String) =
        AndroidHarness::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun launcherRunsTheGameThroughItsLifecycle() {
        val controller = Robolectric.buildActivity(AndroidLauncherDebug::class.java)
        val launcher = controller.get()
        // The app field is read before create, so it already holds the TetrisUI at construction.
        val app = launcher.field<TetrisUI>("app")
        controller.create().start().resume()
        assertFalse(launcher.field<Boolean>("isGLThreadPaused"))
        val end = System.currentTimeMillis() + 20_000
        // Button texts are read on the app thread through enqueue, since the scene graph belongs
        // to that thread; each call waits up to 20 s.
        fun buttons() = app.enqueue(Callable { app.guiNode.descendantMatches(Button::class.java).map { it.text } }).get(20, TimeUnit.SECONDS)
        // Polls every 50 ms for the exact six menu buttons in scene order and fails after 20 s.
        while (buttons() != listOf("New Game", "Network Game", "High Scores", "Settings", "About", "Exit")) {
            check(System.currentTimeMillis() < end) { "no main menu" }
            Thread.sleep(50)
        }

        app.localStore.put("tetris_default_level", 3)
        app.localStore.save()
        // A new store of the same name must see the saved value, so saving writes to the
        // activity's preferences under "app.tetris".
        assertEquals(3, AndroidLocalStore(launcher, "app.tetris")["tetris_default_level"])

        app.openInBrowser.accept("https://games-studio.example/tetris5min")
        // openInBrowser must start an ACTION_VIEW activity whose data is the given URL.
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://games-studio.example/tetris5min"), intent.data)

        app.contentDescription.accept("main menu")
        // The description is set on the parent of the harness view.
        assertEquals("main menu", (launcher.field<android.view.View>("view").parent as ViewGroup).contentDescription)

        val cutout = DisplayCutout(Insets.of(0, 84, 0, 0), null, null, null, null)
        // A display cutout of 84 pixels at the top must give a topOffsetTop of 84.
        launcher.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(cutout).build())
        assertEquals(84, app.topOffsetTop)

        controller.pause()
        // Pausing the activity must pause the GL thread.
        assertTrue(launcher.field<Boolean>("isGLThreadPaused"))
        controller.stop().destroy()
    }

    @Test
    fun localStoreKeepsTypesAndDeletions() {
        val context = RuntimeEnvironment.getApplication()
        val store = AndroidLocalStore(context, "types")
        store.put("int", 7)
        store.put("long", 8L)
        store.put("flag", true)
        store.put("ratio", 0.5f)
        store.put("text", "seven")
        store.put("tags", setOf("a", "b"))
        store.put("other", listOf(1, 2))
        store.put("gone", 1)
        store.delete("gone")
        store.save()
        val back = AndroidLocalStore(context, "types")
        // Int, long, boolean, float, string and string set keep their types; the list comes back
        // only as its text "[1, 2]".
        assertEquals(listOf(7, 8L, true, 0.5f, "seven", setOf("a", "b"), "[1, 2]"),
            listOf("int", "long", "flag", "ratio", "text", "tags", "other").map { back[it] })
        assertNull(back["gone"])
        assertEquals(7, back.getOr<Int>("int", 0))
        // getOr returns the default when the stored value has another type than the default, here
        // an Int asked for as a String.
        assertEquals("fallback", back.getOr("int", "fallback"))
        assertEquals("fallback", back.getOr("missing", "fallback"))
        // a store without a context keeps values in memory only
        val detached = AndroidLocalStore(null, "types")
        detached.put("int", 1)
        detached.save()
        // The detached put and save leave the stored 7 unchanged.
        assertEquals(7, AndroidLocalStore(context, "types")["int"])
    }
}
