/*
 * Holds the game's download URL and store link, filled from string resources by GMSDK.init and
 * kept in Config.
 */
package com.gm.wzsgdcz.sdk.model;

public class Game {

    private final String down_url;
    private final String play_link;

    public Game(String down_url, String play_link) {
        this.down_url = down_url;
        this.play_link = play_link;
    }

    public String getDown_url() { return down_url; }

    public String getPlay_link() { return play_link; }
}
