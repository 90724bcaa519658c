/*
 * Stand-in for jME's com.jme3.app.AndroidHarness from org.jmonkeyengine:jme3-android, which no
 * registry here serves; only the members that AndroidLauncher uses. Like the real harness it is an
 * Activity that puts the GL view inside a layout it sets as content and starts the app it was
 * given; here in jME's headless context, as no GL runs under Robolectric. That context leaves out
 * what the real one has, so before the app's first update the harness gives Lemur its focus
 * manager, which the screens ask for, and the app an audio renderer that plays nothing. It gains
 * focus on resume, loses it on pause and stops the app on destroy.
 */
package com.jme3.app;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.jme3.audio.AudioRenderer;
import com.jme3.system.JmeContext;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.focus.FocusManagerState;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

public class AndroidHarness extends Activity {

    protected static final Logger logger = Logger.getLogger(AndroidHarness.class.getName());

    /** The application's class name. */
    protected String appClass;
    protected LegacyApplication app;
    protected GLSurfaceView view;
    protected boolean isGLThreadPaused = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new GLSurfaceView(this);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(view);
        setContentView(layout);
        app.enqueue(() -> {
            try {
                Field focusState = GuiGlobals.class.getDeclaredField("focusState");
                focusState.setAccessible(true);
                focusState.set(GuiGlobals.getInstance(), new FocusManagerState());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            app.audioRenderer = (AudioRenderer) Proxy.newProxyInstance(AudioRenderer.class.getClassLoader(),
                    new Class<?>[] {AudioRenderer.class}, (proxy, method, args) ->
                            method.getReturnType() == float.class ? 0f : null);
        });
        app.start(JmeContext.Type.Headless);
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        app.gainFocus();
        isGLThreadPaused = false;
    }

    @Override
    protected void onPause() {
        loseFocus();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        app.stop();
        super.onDestroy();
    }

    public void loseFocus() {
        app.loseFocus();
        view.onPause();
        isGLThreadPaused = true;
    }
}
