/*
 * Stands in for the cocos2d-x engine's activity, which is not part of this project. It is a plain
 * Activity; the engine's GL thread does not exist here.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    // Runs the task at once, as there is no GL thread to post it to.
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
