// Stand-in for the Egret runtime's interface to the game's page (a game engine, not rebuilt).
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
