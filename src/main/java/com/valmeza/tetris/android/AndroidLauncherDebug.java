/*
 * Reuses the launcher unchanged under a separate activity class name.
 */
package com.valmeza.tetris.android;

public class AndroidLauncherDebug extends AndroidLauncher {
}
