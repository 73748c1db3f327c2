/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone device is not
 * emulated: playing a tune is silent. Only what the older gamecanvas uses.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
