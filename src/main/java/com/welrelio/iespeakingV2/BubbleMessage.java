/*
 * Holds one chat bubble's text, its side, an optional recording file name, and the play state and
 * progress shown for it.
 */
package com.welrelio.iespeakingV2;

public  class BubbleMessage {
    public boolean left;
    public String message;
    public String waveFileName ="";
    public boolean isPlaying = false;
    public int progressValue =0;

    public int MaxAllowed =0;

    public BubbleMessage(boolean left, String message) {
        super();
        this.left = left;
        this.message = message;
    }
}
