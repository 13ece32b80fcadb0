/*
 * Stand-in for Nokia's DeviceControl (Nokia UI API, not served with MicroEmulator):
 * the emulator has no vibra motor, so each call prints one line.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void startVibra(int frequency, long duration) {
		System.out.println("vibra on: frequency " + frequency + ", " + duration + " ms");
	}

	public static void stopVibra() {
		System.out.println("vibra off");
	}
}
