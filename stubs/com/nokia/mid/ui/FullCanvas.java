/*
 * Stand-in for Nokia's FullCanvas (Nokia UI API, not served with MicroEmulator):
 * a MIDP 2.0 Canvas in full-screen mode, so that the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
