/*
 * Stand-in for Nokia's Sound (Nokia UI API, not served with MicroEmulator):
 * a tone of a frequency and a duration, played through MIDP 2.0's Manager.playTone.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {

	private final int note;
	private final long duration;

	public Sound(int freq, long duration) {
		// MIDI note number of the frequency: A4 (440 Hz) is note 69, twelve notes an octave
		this.note = (int) Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
		this.duration = duration;
	}

	public void play(int loop) throws MediaException {
		// the loops follow each other with no gap: one tone of their whole length
		Manager.playTone(note, (int) (duration * loop), 100);
	}

	/**
	 * Nokia's Sound stops playback here; this does nothing.
	 */
	public void stop() {
		// a tone of Manager.playTone cannot be cut short: it ends after its duration
	}
}
