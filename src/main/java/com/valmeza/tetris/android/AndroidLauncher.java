/*
 * Hosts the TetrisUI game inside a jME Android activity. The constructor builds the app with
 * joystick-enabled settings, a link-opening callback, an accessibility-description callback, a
 * preferences-backed store and the version string. The store is created without a Context and is
 * bound to this activity in onCreate, after the superclass has run. Pausing goes through loseFocus
 * before the harness's own onPause, stopping the game, the GL view, all audio and sensor joystick
 * input. The decor view reports display-cutout insets to the UI so it can push its content below
 * the top cutout.
 */
package com.valmeza.tetris.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valmeza.tetris.ui.TetrisUI;
import com.jme3.app.AndroidHarness;
import com.jme3.audio.AudioRenderer;
import com.jme3.input.JoyInput;
import com.jme3.input.android.AndroidSensorJoyInput;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

public class AndroidLauncher extends AndroidHarness{

    private AndroidLocalStore localStore;

    /**
     * Replaces the harness pause handling. Each step is null-checked, so it still runs when the
     * app, view, audio renderer or context is absent.
     */
    @Override
    public void loseFocus() {
        logger.fine("loseFocus");

        if(app != null)
            app.loseFocus();

        if (view != null) {
            view.onPause();
        }

        if (app != null) {
            AudioRenderer audioRenderer = app.getAudioRenderer();
            if (audioRenderer != null) {
                audioRenderer.pauseAll();
            }

            JmeContext ctx = app.getContext();
            if (ctx != null) {
                JoyInput joy = null;
                // A failure here is only logged and treated as no joystick, so the pause flag
                // below is still set.
                try {
                    joy = ctx.getJoyInput();
                } catch (Exception ex) {
                    logger.info("error getting joy input");
                    ex.printStackTrace();
                }
                if (joy != null) {
                    // Only the sensor-backed joystick has sensors to pause, so other JoyInput
                    // types are not touched here.
                    if (joy instanceof AndroidSensorJoyInput) {
                        AndroidSensorJoyInput androidJoyInput = (AndroidSensorJoyInput) joy;
                        androidJoyInput.pauseSensors();
                    }
                }
            }
        }
        isGLThreadPaused = true;
    }

    @Override
    protected void onStop() {
        logger.info("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logger.info("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        logger.fine("onPause");
        // Game, view, audio and sensors are paused before the harness's own onPause runs.
        loseFocus();
        super.onPause();
    }

    public AndroidLauncher(){
        AppSettings settings = new AppSettings(true);
        settings.setUseJoysticks(true);

        // A null context means no preferences are opened or read yet. onCreate supplies the
        // activity later.
        localStore = new AndroidLocalStore(null, "app.tetris");

        appClass = TetrisUI.class.getCanonicalName();

        // The first callback opens the given string as a URI through ACTION_VIEW. The second sets
        // it as the content description of the GL view's parent. The view field is read only when
        // that callback runs, so it must not be called before the harness has created the view.
        app = new TetrisUI(s -> {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                                    startActivity(intent);
                                }, s -> ((ViewGroup)view.getParent()).setContentDescription(s),
                                localStore,
                                BuildConfig.APP_VERSION);

        app.setSettings(settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call parent's onCreate first
        super.onCreate(savedInstanceState);
        
        // Runs after super.onCreate, so the activity is fully set up before getSharedPreferences
        // is called. initialize also loads the saved values into memory.
        if (localStore != null) {
            localStore.initialize(this);
        }

        System.out.println("=========================");
        System.out.println("*************************");
        System.out.println("=========================");
        setupFullscreenAndCutouts();
    }

    private void setupFullscreenAndCutouts() {
        // SHORT_EDGES lets the window draw into the cutout on the short edges, so the UI has to
        // keep clear of the top inset itself.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // Fires on each inset change and returns the insets unchanged, so normal dispatch
        // continues. Below API 29 no offset is passed to the UI.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // API 29+
                DisplayCutout cutout = insets.getDisplayCutout();
                System.out.println("Cutout detected: " + cutout);
                if (cutout != null) {
                    // Передаём верхний отступ выреза в UI
                    ((TetrisUI)this.app).setTopOffsetTop(cutout.getSafeInsetTop());
                    // API 30+: выводим bounding rects выреза
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        System.out.println("Cutout bounds: " + cutout.getBoundingRects());
                    }
                }
            }
            return insets;
        });

        // The LAYOUT flags only extend the layout behind the status and navigation bars with
        // stable insets. They do not hide the bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
