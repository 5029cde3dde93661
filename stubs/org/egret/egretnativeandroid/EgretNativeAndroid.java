// Stand-in for the Egret runtime (a game engine and renderer, not rebuilt): it keeps the page URL and the
// interfaces the activity registers, draws nothing, and logs what the game's page would be sent.
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {
    public static class Config {
        public boolean showFPS, disableNativeRender, clearCache;
        public int fpsLogTime;
        public long loadingTimeout;
    }

    public final Config config = new Config();
    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout root;
    private String url;
    private boolean running;

    public EgretNativeAndroid(Context context) { this.context = context; }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        if (TextUtils.isEmpty(url)) return false;
        this.url = url;
        root = new FrameLayout(context);
        running = true;
        return true;
    }

    public FrameLayout getRootFrameLayout() { return root; }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    public void callExternalInterface(String name, String message) { Log.i("EgretNativeAndroid", name + " " + message); }

    public void pause() { running = false; }

    public void resume() { running = true; }

    /** For the host: the page URL loaded and the engine's run state. */
    public String getUrl() { return url; }

    public boolean isRunning() { return running; }

    /** For the host: the game's page calls an interface the activity registered. */
    public void callFromGame(String name, String message) { interfaces.get(name).callback(message); }
}
