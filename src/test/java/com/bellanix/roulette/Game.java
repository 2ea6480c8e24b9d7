/*
 * start gives a fresh MainActivity, which UnityPlayerActivity makes the current activity. reply
 * polls Robolectric's log for the messages UnityPlayer logged under "Unity".
 */
package com.bellanix.roulette;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Plays Unity's part in the tests: starts the game's activity and reads what the plug-in sent it. */
final class Game {

    static MainActivity start() {
        // FileProvider keeps its roots for the JVM's life, and each test has its own files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first message sent to the game, as "gameObject.method: message", waiting for it. */
    static String reply() throws InterruptedException {
        // This waits up to 300 times 100 ms, about 30 seconds. If nothing has come by then, get(0)
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) Thread.sleep(100);
        return ShadowLog.getLogsForTag("Unity").get(0).msg;
    }
}
