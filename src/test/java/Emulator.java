import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives PocketTennis in MicroEmulator with no window: keys and commands go in as the emulator hands them on. */
final class Emulator {

	/** Removes the record stores that earlier starts left in the emulator's home (user.home, set by the build). */
	static void wipeRecordStores() {
		// Only the files in each suite folder are deleted; the folders stay.
		final File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			final File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				stores[j].delete();
			}
		}
	}

	/** Starts the MIDlet as the emulator starts it, with records kept in files, and waits for the intro to end. */
	static PocketTennis start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "PocketTennis" });
		// Waits up to 100 × 100 ms = 10 s for the main menu, and returns the MIDlet even if the
		// menu never shows.
		for (int i = 0; i < 100 && !(current() instanceof List); i++) {
			Thread.sleep(100);
		}
		return (PocketTennis) MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/**
	 * Waits until the phone's event thread has handled the keys and screen changes given so far. Three rounds, as a key
	 * posts the show event of the screen it opens, and that posts the hide event of the screen before.
	 */
	static void settle() throws InterruptedException {
		for (int round = 0; round < 3; round++) {
			final CountDownLatch handled = new CountDownLatch(1);
			// callSerially runs after the events already queued, so its count-down marks them
			// handled. A round that times out after 2 s goes on anyway.
			Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(handled::countDown);
			handled.await(2, TimeUnit.SECONDS);
		}
	}

	static void key(int code) throws InterruptedException {
		// Only the press is sent; no release follows.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		settle();
	}

	/** Picks a main menu entry with OK. */
	static void choose(String label) throws Exception {
		final List menu = (List) current();
		// With no entry of that label, OK takes whatever entry is selected.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(label)) {
				menu.setSelectedIndex(i, true);
			}
		}
		command("OK");
	}

	/** Gives the current screen's command of that label, as its soft key does. */
	static void command(String label) throws Exception {
		final Displayable screen = current();
		// MIDP gives no public way to list a screen's commands, so this reads MicroEmulator's
		// private getCommands.
		final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		final Vector commands = (Vector) getCommands.invoke(screen);
		for (int i = 0; i < commands.size(); i++) {
			final Command command = (Command) commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
			}
		}
		settle();
	}
}
