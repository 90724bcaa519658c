/*
 * Stand-in for jME's com.jme3.input.android.AndroidSensorJoyInput from
 * org.jmonkeyengine:jme3-android, which no registry here serves; only what AndroidLauncher uses.
 * No sensors run here, so pausing them has nothing to stop.
 */
package com.jme3.input.android;

public abstract class AndroidSensorJoyInput implements com.jme3.input.JoyInput {

    public void pauseSensors() {
    }
}
