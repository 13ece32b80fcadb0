/*
 * Abstract full-screen canvas that gives a game subclass a splash intro, LCDUI menus, a ten-entry
 * high-score table and an int-array settings record kept in record stores, timed callbacks, sound,
 * vibration and drawing helpers that paint into an offscreen image. initialize must run before the
 * canvas is first shown, because it opens the stores, loads the scores and creates the Timer. The
 * first showNotify starts a 100 ms intro task. Its first tick builds the menus and buffers, and a
 * later tick ends the intro. Every tick is then passed to onUpdate unless the game is paused.
 * Helpers draw into frontBuffer, which paint copies to the screen after repaintScreen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Subclasses supply the game through the abstract hooks below, and tick and keyPressed call them
 * only after their own paused and intro checks.
 */
public abstract  class BaseCanvas extends FullCanvas implements CommandListener {

	// the game handler
	protected abstract void onUpdate(int timer);
	/**
	 * Receives every pressed key once the intro is over and the game is not paused, except keys -6
	 * and -7 while isActive is true, which open the main menu instead.
	 */
	protected abstract void onKeyPressed(int key);

	// game flow events
	protected abstract void onIntroEnd();
	/**
	 * Called after resume when "New game" is chosen, just before the canvas is shown again.
	 */
	protected abstract void onNewGame();
	/**
	 * Called after resume from "Continue" or Back in the main menu, and from every showNotify
	 * except the first.
	 */
	protected abstract void onResume();

	// texts
	protected abstract String getInstructions();
	protected abstract String getCredits();

	// capabilities
	protected abstract boolean isVibrationSupported();
	/**
	 * Gates menu creation, the soft-key menu, showMainMenu and submitScore, so with false no menus
	 * exist and scores are ignored.
	 */
	protected abstract boolean isActive();

	// debug
	public static final boolean	DEBUG				= false;

	// colors
	protected final int 		ZERO				= 0;
	protected final int			ONE					= 1;
	protected final int			WHITE				= 0xffffff;
	protected final int			LIGHT_GRAY			= 0xc0c0c0;
	protected final int			DARK_GRAY			= 0x404040;
	protected final int			BLACK				= ZERO;
	protected final int			MINUS_ONE			= -1;
	/**
	 * Sentinel for insertIndex meaning the last submitted score did not beat any table entry.
	 */
	protected final int			NO_INDEX			= MINUS_ONE;

	protected final int			TWO					= 2;
	protected final int			EIGHT				= 8;
	protected final int			SIXTEEN				= 16;

	// key events
	protected final int			KEY_1				= '1';
	protected final int			KEY_2				= '2';
	protected final int			KEY_3				= '3';
	protected final int			KEY_4				= '4';
	protected final int			KEY_5				= '5';
	protected final int			KEY_6				= '6';
	protected final int			KEY_7				= '7';
	protected final int			KEY_8				= '8';
	protected final int			KEY_9				= '9';
	protected final int			KEY_0				= '0';
	protected final int			KEY_STAR			= '*';
	protected final int			KEY_POUND			= '#';

	// screen size
	protected int				screenWidth;
	/**
	 * Zero until the first showNotify reads the canvas size; the buffers, clears and resetClip all
	 * use these values.
	 */
	protected int				screenHeight;

	// shall the midlet terminate
	public static boolean		exitRequested		= false;

	// main menu
	private MIDlet midlet;
	private List mainMenu;
	private List settingsMenu;
	private Form infoForm;
	private Form nameEntryForm;
	/**
	 * Opened and closed around each use, whereas settingsStore stays open from initialize until
	 * shutdown.
	 */
	private RecordStore scoreStore;
	private TextField nameField;
	private Command okCommand;
	private Command backCommand;
	private Command saveCommand;

	// the game is paused
	private boolean paused;

	// font
	private Font font;

	// double buffering
	private Image frontBuffer;
	/**
	 * Only copyFrontToBack and copyBackToFront touch backBuffer; every drawing helper targets
	 * frontBuffer.
	 */
	private Image backBuffer;
	private Image logo;
	private Graphics frontGraphics;
	private Graphics backGraphics;

	// game sound effect
	private Sound sound;

	// timer
	private Timer timer;

	// persistent data store
	private RecordStore settingsStore;

	// scheduled timer tasks
	private TickTask taskSlot0;
	/**
	 * Each slot holds at most one scheduled task, and tick gets the slot number 0, 1 or 2 as its
	 * type; frameTask uses type -1.
	 */
	private TickTask taskSlot1;
	private TickTask taskSlot2;
	private TickTask frameTask;

	// random number source
	private final Random random = new Random();

	// global settings store name
	String storeName;

	// sound and vibration settings
	private boolean[] optionFlags;

	// highscore table of 10 entries
	private byte[] scoreData = new byte[140];
	/**
	 * scoreData holds 10 entries of 14 bytes each: 10 name bytes, then a 4-byte big-endian score,
	 * with entries ordered by descending score. pendingScore keeps the submitted score until the
	 * player presses Save.
	 */
	private int pendingScore;
	/**
	 * Row that pendingScore will take, or NO_INDEX; submitScore sets it and saveScore reads it.
	 */
	private int insertIndex;

	// is this the midlet's first show
	private boolean firstShow = true;

	// the intro is playing
	private boolean splashActive = true;

	// hidden during intro
	private boolean hiddenDuringSplash = false;

	// counting frames
	int frameCount = 0;

	
	
	/**
	 * Runs once, on the first intro tick, and only when isActive is true; it needs optionFlags,
	 * which initialize allocates. Both flags start true here, so the stored settings record is
	 * never read for them.
	 */
	private void buildMenus() {
		infoForm = new Form("");
		nameEntryForm = new Form("Hall of fame");
		mainMenu = new List("Main menu", List.IMPLICIT);
		settingsMenu = new List("Settings", List.MULTIPLE);
		// The field accepts at most 8 characters, but saveScore still trims the encoded name to 10
		// bytes.
		nameField = new TextField("Put your name in 8 characters.", "", EIGHT, TextField.ANY);

		okCommand = new Command("OK", Command.OK, ONE);
		backCommand = new Command("Back", Command.BACK, ONE);
		// Typed as BACK, so the device places Save where it puts a back action.
		saveCommand = new Command("Save", Command.BACK, ONE);

		mainMenu.addCommand(okCommand);
		mainMenu.addCommand(backCommand);
		mainMenu.setCommandListener(this);

		infoForm.addCommand(okCommand);
		infoForm.addCommand(backCommand);
		infoForm.setCommandListener(this);

		settingsMenu.addCommand(okCommand);
		settingsMenu.addCommand(backCommand);
		settingsMenu.setCommandListener(this);

		nameEntryForm.addCommand(saveCommand);
		nameEntryForm.setCommandListener(this);

		{
			optionFlags[0] = true;
			optionFlags[1] = true;

			settingsMenu.append("Sound", null);
			settingsMenu.setSelectedIndex(0, optionFlags[0]);

			if (isVibrationSupported()) {
				settingsMenu.append("Vibrate", null);
				settingsMenu.setSelectedIndex(1, optionFlags[1]);
			} else {
				// Vibrate then never appears in the menu, and vibrate() does nothing.
				optionFlags[1] = false;
			}

			// commandAction dispatches on these exact labels, so a renamed item must be renamed
			// there too.
			mainMenu.append("New game", null);
			mainMenu.append("Continue", null);
			mainMenu.append("Instructions", null);
			mainMenu.append("High scores", null);
			mainMenu.append("Settings", null);
			mainMenu.append("Credits", null);
			mainMenu.append("Exit", null);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (displayable == mainMenu) {
			if (command == backCommand) {
				// Clears paused before onResume so the next tick reaches onUpdate, then returns to
				// the canvas.
				resume();
				onResume();

				Display.getDisplay(midlet).setCurrent(BaseCanvas.this);
			} else {
				// get the selected menu item
				final int menuItem = mainMenu.getSelectedIndex();
				// Returns without acting when the selected index is not below the item count.
				if (menuItem >= mainMenu.size()) {
					return;
				}
				final String selectedLabel = mainMenu.getString(menuItem);

				if (selectedLabel.equals("Exit")) {
					// Closes the settings store and cancels the Timer before asking the platform
					// to destroy the MIDlet.
					shutdown();
					midlet.notifyDestroyed();
				} else if (selectedLabel.equals("New game")) {
					resume();
					onNewGame();

					Display.getDisplay(midlet).setCurrent(BaseCanvas.this);
				} else if (selectedLabel.equals("Continue")) {
					resume();
					onResume();

					Display.getDisplay(midlet).setCurrent(BaseCanvas.this);
				} else if (selectedLabel.equals("Instructions")) {
					infoForm.setTitle("Instructions");

					clearForm(infoForm);
					infoForm.append(getInstructions());

					Display.getDisplay(midlet).setCurrent(infoForm);
				} else if (selectedLabel.equals("High scores")) {
					showHighScores();
				} else if (selectedLabel.equals("Settings")) {
					// Refreshes the checkboxes from optionFlags each time the menu opens. With
					// only the Sound item, the second flag is simply unused by the list.
					settingsMenu.setSelectedFlags(optionFlags);

					Display.getDisplay(midlet).setCurrent(settingsMenu);
				} else if (selectedLabel.equals("Credits")) {
					infoForm.setTitle("Credits");

					clearForm(infoForm);
					infoForm.append(getCredits());

					Display.getDisplay(midlet).setCurrent(infoForm);
				}
			}
		} else {
			if (command == saveCommand) {
				if (displayable == nameEntryForm) {
					// insert pending score
					if (insertIndex != NO_INDEX) {
						saveScore();
					}
					showHighScores();
				}
			} else if (command == backCommand) {
				if (displayable == settingsMenu) {
					// Copies the checkbox states back. When Vibrate was never appended, the list
					// has one item and optionFlags[1] comes back false.
					settingsMenu.getSelectedFlags(optionFlags);

					// stop sound if it was disabled
					if (!optionFlags[0]) {
						// Stops the last sound passed to playSound as soon as sound is switched
						// off.
						stopSound();
					}
				}
				// Back from infoForm, settingsMenu or any other screen returns to the main menu.
				Display.getDisplay(midlet).setCurrent(mainMenu);
			}
		}
	}

	/**
	 * Deletes item 0 until the form is empty, so each screen can rebuild a shared form from
	 * scratch.
	 */
	private void clearForm(Form form) {
		while (form.size() > ZERO) {
			form.delete(ZERO);
		}
	}

	/**
	 * Inserts the pending score at insertIndex, shifts the lower rows down one and drops the last
	 * row. It then writes all 140 bytes as record 1 of the "hs_" store.
	 */
	private void saveScore() {
		String name = nameField.getString().trim();
		// keep whole letters within the name's 10 bytes
		while (name.getBytes().length > 10) {
			name = name.substring(ZERO, name.length() - 1);
		}
		final byte[] nameBytes = name.getBytes();
		// The buffer covers the rows from insertIndex up to the second-to-last row. For
		// insertIndex 2, its length is 140 - 42 = 98, so bytes 28..125 move to 42..139 and row 9
		// is lost. For insertIndex 9 the length is 0 and only row 9 is overwritten.
		byte[] copyBuffer = new byte[scoreData.length - (insertIndex + 1) * 14];

		// create temporary copy
		if (copyBuffer.length > ZERO) {
			System.arraycopy(scoreData, insertIndex * 14, copyBuffer, ZERO, copyBuffer.length);

			// shift down
			System.arraycopy(copyBuffer, ZERO, scoreData, (insertIndex + 1) * 14, copyBuffer.length);
		}

		// clear space for new data
		for (int i = 0; i < 10; i++) {
			// Zeroes the name bytes so a shorter name leaves no old characters; showHighScores
			// trims the zero bytes away.
			scoreData[insertIndex * 14 + i] = (byte) ZERO;
		}

		// copy name
		System.arraycopy(nameBytes, ZERO, scoreData, insertIndex * 14, nameBytes.length);

		// copy score (4 bytes)
		this.scoreData[insertIndex * 14 + 10] = (byte) (pendingScore >>> 24);
		// The score is stored big-endian from offset 10 to 13, so 0x00012C0A becomes 00 01 2C 0A.
		this.scoreData[insertIndex * 14 + 11] = (byte) (pendingScore >>> 16);
		this.scoreData[insertIndex * 14 + 12] = (byte) (pendingScore >>> 8);
		this.scoreData[insertIndex * 14 + 13] = (byte) (pendingScore);

		// write to record store
		try {
			// Record 1 normally exists because initialize creates it, and addRecord covers a store
			// that is still empty.
			scoreStore = RecordStore.openRecordStore("hs_" + storeName, true);
			if (scoreStore.getNumRecords() < ONE) {
				scoreStore.addRecord(scoreData, ZERO, scoreData.length);
			} else {
				scoreStore.setRecord(ONE, scoreData, ZERO, scoreData.length);
			}
			scoreStore.closeRecordStore();
		} catch (RecordStoreNotOpenException rsnoe) {
			logError(rsnoe);
		} catch (InvalidRecordIDException irid) {
			logError(irid);
		} catch (RecordStoreException rse) {
			logError(rse);
		}
	}

	/**
	 * Decodes each row of scoreData and lists it on infoForm. Rows with score 0 count as empty and
	 * show only their rank.
	 */
	private void showHighScores() {
		clearForm(infoForm);
		infoForm.setTitle("High scores");

		for (int i = 0; i < 10; ++i) {
			final String nick = new String(scoreData, i * 14, 10).trim();
			int score = ZERO;
			// read integer value
			score |= (scoreData[i * 14 + 10] << 24) & 0xFF000000;
			// The masks discard the sign extension of each byte: byte 0xFF becomes -1, and (-1 <<
			// 16) & 0x00FF0000 leaves 0x00FF0000.
			score |= (scoreData[i * 14 + 11] << 16) & 0x00FF0000;
			score |= (scoreData[i * 14 + 12] << 8) & 0x0000FF00;
			score |= (scoreData[i * 14 + 13]) & 0x000000FF;
			// Zero-pads the rank to two digits by taking the last two characters, so "003" gives
			// "03" and "0010" gives "10".
			final String rankText = "00" + (i + ONE);

			// add to form
			if (score == ZERO) {
				infoForm.append(new StringItem(rankText.substring(rankText.length() - 2), ""));
			} else {
				// Pads the score to 7 digits the same way: 1234 gives "00000001234", and its last
				// 7 characters are "0001234".
				final String scoreText = "0000000" + score;
				infoForm.append(new StringItem(	rankText.substring(rankText.length() - 2) + "  "
												+ scoreText.substring(scoreText.length() - 7) + "  " + nick, ""));
			}
		}

		Display.getDisplay(midlet).setCurrent(infoForm);
	}

	/**
	 * Pauses the game and finds the first row whose score is strictly lower. A tie therefore ranks
	 * below the existing entry, and a score of 0 or less never enters, because empty rows hold 0.
	 */
	public final void submitScore(int score) {
		if (!isActive()) {
			return;
		}

		int index;

		// pause game
		this.pause();

		// see where to insert
		insertIndex = NO_INDEX;
		for (index = 0; index < 10; ++index) {
			int entryScore = ZERO;

			// read integer value
			entryScore |= (scoreData[index * 14 + 10] << 24) & 0xFF000000;
			entryScore |= (scoreData[index * 14 + 11] << 16) & 0x00FF0000;
			entryScore |= (scoreData[index * 14 + 12] << 8) & 0x0000FF00;
			entryScore |= (scoreData[index * 14 + 13]) & 0x000000FF;

			if (score > entryScore) {
				pendingScore = score;
				insertIndex = index;

				// clear
				nameField.setString("");

				// prepare form
				clearForm(nameEntryForm);
				nameEntryForm.append("Your score is " + score + ".");
				nameEntryForm.append(nameField);

				// show
				Display.getDisplay(midlet).setCurrent(nameEntryForm);

				break;
			}
		}

		// show message directly
		if (insertIndex == NO_INDEX) {
			// When no row was beaten, a plain message on infoForm is shown, and its Back returns
			// to the main menu.
			clearForm(infoForm);
			infoForm.setTitle("Your score");
			infoForm.append("Your score is " + score + ".");
			Display.getDisplay(midlet).setCurrent(infoForm);
		}
	}

	/**
	 * Must run before the canvas is shown. The settings store stays open for loadIntArray and
	 * saveIntArray, and the high-score store is read into scoreData. On first use, the zeroed
	 * 140-byte table is added as record 1.
	 */
	public final void initialize(String gameName, MIDlet midlet) {
		storeName = gameName;
		this.midlet = midlet;
		optionFlags = new boolean[2];

		try {
			settingsStore = RecordStore.openRecordStore(storeName, true);
			scoreStore = RecordStore.openRecordStore("hs_" + storeName, true);
			if (scoreStore.getNumRecords() > ZERO) {
				scoreStore.getRecord(ONE, scoreData, ZERO);
			} else {
				scoreStore.addRecord(scoreData, ZERO, scoreData.length);
			}
			scoreStore.closeRecordStore();
		} catch (RecordStoreNotOpenException rsnoe) {
			logError(rsnoe);
		} catch (InvalidRecordIDException irid) {
			logError(irid);
		} catch (RecordStoreException rse) {
			logError(rse);
		}

		try {
			// A failed load is only logged; the game keeps running.
			logo = Image.createImage("/pslogo.png");
		} catch (Exception e) {
			logError(e);
		}

		// This one Timer runs the intro task and all slot tasks, and shutdown cancels it.
		timer = new Timer();
	}

	/**
	 * Only sets the flag: timers keep firing, and tick returns before onUpdate.
	 */
	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	/**
	 * After this the Timer runs no more tasks, so no further ticks arrive.
	 */
	public final void shutdown() {
		try {
			settingsStore.closeRecordStore();
		} catch (RecordStoreNotOpenException rsnoe) {
			logError(rsnoe);
		} catch (RecordStoreException rse) {
			logError(rse);
		}

		timer.cancel();
	}

	// draw events
	protected void paint(final Graphics g) {
		// During the intro only the logo is drawn, centered; afterwards the whole front buffer is
		// copied, so game drawing appears only after a repaint.
		if (splashActive) {
			g.drawImage(logo, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		} else {
			g.drawImage(frontBuffer, ZERO, ZERO, Graphics.TOP | Graphics.LEFT);
		}
	}

	// notifications
	protected final void showNotify() {
		if (exitRequested) {
			shutdown();
			midlet.notifyDestroyed();
			return;
		}

		// The canvas size is read at the first show. The intro task starts at once and repeats
		// every 100 ms, so its first tick builds the buffers. The 16th tick ends the intro about
		// 1500 ms later.
		if (firstShow) {
			// retrieve screen size
			screenWidth = getWidth();
			screenHeight = getHeight();

			// schedule a timer task
			frameTask = new TickTask(this, -1);
			timer.schedule(frameTask, ZERO, 100);

			// paint the splash image
			repaintScreen();

			// done
			firstShow = false;
		} else {
			// repaint the splash screen
			if (splashActive) {
				// Redraws the logo and lets the intro count resume after the canvas was hidden
				// during it.
				repaintScreen();
				hiddenDuringSplash = false;
			}

			// resume
			onResume();

			// Clears the paused flag that hideNotify set.
			resume();
		}
	}

	/**
	 * Does nothing when isActive is false, because the menu was never built then.
	 */
	protected void showMainMenu() {
		if (!isActive()) {
			return;
		}
		Display.getDisplay(midlet).setCurrent(mainMenu);
	}

	/**
	 * Empty default that a subclass may override.
	 */
	public void onReset() {
	}

	/**
	 * Pauses the game; during the intro it also freezes the frame counter until showNotify.
	 */
	protected void hideNotify() {
		pause();

		if (splashActive) {
			hiddenDuringSplash = true;
		}
	}

	// interaction
	protected final void keyPressed(int key) {
		// Keys are dropped while paused or during the intro.
		if (paused || splashActive) {
			return;
		}

		try {
			// the soft keys open the main menu, other keys are forwarded
			if (((key == -6) || (key == -7)) && isActive()) {
				Display.getDisplay(midlet).setCurrent(mainMenu);
			} else {
				onKeyPressed(key);
			}
		} catch (Exception e) {
			// Exceptions from the subclass handler are logged, printed only when DEBUG is set, and
			// then swallowed.
			logError(e);
		}
	}

	// a timer event
	public final void tick(int timer) {
		// the intro only advances while it is visible
		if ((timer == -1) && splashActive && !hiddenDuringSplash) {
			// Runs on the Timer thread for each TickTask. Only type -1 ticks advance the intro,
			// and only while it is visible.
			++frameCount;

			// start
			if (frameCount == ONE) {
				// create menus
				if (isActive()) {
					// When isActive is false, no menus are built and mainMenu stays null.
					buildMenus();
				}

				// create double buffering
				frontBuffer = Image.createImage(screenWidth, screenHeight);
				// The buffers exist only from this tick on. Before it, frontGraphics is null, so
				// subclass drawing should wait for onIntroEnd or later ticks.
				backBuffer = Image.createImage(screenWidth, screenHeight);

				// get graphics objects
				frontGraphics = frontBuffer.getGraphics();
				backGraphics = backBuffer.getGraphics();

				// Must follow getGraphics, because applyFont sets the font on frontGraphics.
				applyFont();
			} else if (frameCount > 15) {
				// done
				splashActive = false;

				// autoresume
				paused = false;

				// stop
				frameTask.cancel();
				// The intro task is cancelled, but this tick goes on: with paused just cleared,
				// onUpdate still receives this final -1.
				frameTask = null;

				// free mem
				logo = null;

				// notify
				try {
					// Exceptions from onIntroEnd are discarded without logging.
					onIntroEnd();
				} catch (Exception ex) {
				}
			}
		}

		// don't run when paused
		if (paused) {
			// paused starts false, so onUpdate also receives the -1 intro ticks unless the canvas
			// was hidden.
			return;
		}

		try {
			// Catching here keeps an exception in onUpdate from ending the Timer thread, which
			// would stop all later ticks.
			onUpdate(timer);
		} catch (Exception e) {
			logError(e);
		}
	}

	/**
	 * Rebuilds the system font at fontSize: MIDP size 0 is medium, 8 small and 16 large. The font
	 * is set only on frontGraphics, and the font field measures text for drawText.
	 */
	private final void applyFont() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		frontGraphics.setFont(font);
	}

	// sound manipulator
	protected final void playSound(Sound sound) {
		// The sound is kept even when muted so stopSound can stop it later; it plays once, and
		// play errors are ignored.
		this.sound = sound;

		// only play when required
		if ((this.sound != null) && optionFlags[0]) {
			try {
				this.sound.play(ONE);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Acts only on the sound last passed to playSound.
	 */
	protected final void stopSound() {
		if (sound != null) {
			this.sound.stop();
		}
	}

	/**
	 * Vibrates at strength 50 for seconds × 1000 ms, and only when the vibrate flag is on; errors
	 * are ignored.
	 */
	protected final void vibrate(int seconds) {
		if (optionFlags[1]) {
			try {
				DeviceControl.startVibra(50, seconds * 1000);
			} catch (Exception e) {
			}
		}
	}

	protected final void stopVibration() {
		// Runs regardless of the vibrate setting.
		DeviceControl.stopVibra();
	}

	// math
	protected final int absValue(int value) {
		return Math.abs(value);
	}

	/**
	 * Returns a value from min up to max - 1, and requires max > min. For min 5 and max 10,
	 * nextInt -13 gives -13 % 5 = -3, then 3, then 8.
	 */
	protected final int randomRange(int min, int max) {
		return min + Math.abs(random.nextInt() % (max - min));
	}

	protected final int rollPercent(int percent) {
		// Returns 1 when a roll from 0 to 99 is below percent: with percent 30, the 30 values
		// 0..29 give 1.
		return (randomRange(ZERO, 100) < percent) ? ONE : 0;
	}

	// data store
	protected final void loadIntArray(int[] values, int amount) {
		// Leaves values untouched when the settings store never opened. Otherwise it decodes
		// amount big-endian ints from record 1.
		if (settingsStore == null) {
			return;
		}

		// The blob starts zeroed, so when no record exists yet every value loads as 0.
		byte[] saveBlob = new byte[amount * 4];
		try {
			if (settingsStore.getNumRecords() > ZERO) {
				settingsStore.getRecord(ONE, saveBlob, ZERO);
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			logError(rsnoe);
		} catch (InvalidRecordIDException irid) {
			logError(irid);
		} catch (RecordStoreException rse) {
			logError(rse);
		}

		for (int i = ZERO; i < amount; ++i) {
			// read integer value
			values[i] = (saveBlob[i * 4] << 24) & 0xFF000000;
			// The masks strip byte sign extension, as in showHighScores.
			values[i] |= (saveBlob[i * 4 + ONE] << 16) & 0x00FF0000;
			values[i] |= (saveBlob[i * 4 + TWO] << 8) & 0x0000FF00;
			values[i] |= (saveBlob[i * 4 + TWO + ONE]) & 0x000000FF;
		}
	}

	/**
	 * Encodes amount ints big-endian and replaces record 1 of the open settings store as a whole.
	 */
	protected final void saveIntArray(int[] values, int amount) {
		if (settingsStore == null) {
			return;
		}

		byte[] saveBlob = new byte[amount * 4];
		for (int i = ZERO; i < amount; ++i) {
			// copy integer value
			saveBlob[i * 4] = (byte) (values[i] >>> 24);
			// Example: 0x01020304 is stored as bytes 01 02 03 04.
			saveBlob[i * 4 + ONE] = (byte) (values[i] >>> 16);
			saveBlob[i * 4 + TWO] = (byte) (values[i] >>> 8);
			saveBlob[i * 4 + TWO + ONE] = (byte) (values[i]);
		}

		try {
			// The first save adds the record, and later saves overwrite record 1.
			if (settingsStore.getNumRecords() < ONE) {
				settingsStore.addRecord(saveBlob, ZERO, saveBlob.length);
			} else {
				settingsStore.setRecord(ONE, saveBlob, ZERO, saveBlob.length);
			}
		} catch (RecordStoreNotOpenException rsnoe) {
			logError(rsnoe);
		} catch (InvalidRecordIDException irid) {
			logError(irid);
		} catch (RecordStoreException rse) {
			logError(rse);
		}
	}

	// timers
	protected final void scheduleTaskSlot0(int delay, int repeat) {
		// Keeps one task per slot by cancelling the previous one; a cancelled TimerTask cannot be
		// scheduled again, so a new one is made. With repeat 0 the task fires once after delay ms.
		// Otherwise it fires at once and then every delay ms.
		if (taskSlot0 != null) {
			cancelTaskSlot0();
		}

		taskSlot0 = new TickTask(this, 0);
		if (repeat == 0) {
			timer.schedule(taskSlot0, delay);
		} else {
			timer.schedule(taskSlot0, 0, delay);
		}
	}

	/**
	 * Same rules as slot 0, with tick receiving type 1.
	 */
	protected final void scheduleTaskSlot1(int delay, int repeat) {
		if (taskSlot1 != null) {
			cancelTaskSlot1();
		}

		taskSlot1 = new TickTask(this, 1);
		if (repeat == 0) {
			timer.schedule(taskSlot1, delay);
		} else {
			timer.schedule(taskSlot1, 0, delay);
		}
	}

	/**
	 * Same rules as slot 0, with tick receiving type 2.
	 */
	protected final void scheduleTaskSlot2(int delay, int repeat) {
		if (taskSlot2 != null) {
			cancelTaskSlot2();
		}

		taskSlot2 = new TickTask(this, 2);
		if (repeat == 0) {
			timer.schedule(taskSlot2, delay);
		} else {
			timer.schedule(taskSlot2, 0, delay);
		}
	}

	/**
	 * The reference is kept after cancelling; cancelling the same task again when the slot is
	 * rescheduled has no effect.
	 */
	protected final void cancelTaskSlot0() {
		if (taskSlot0 == null) {
			return;
		}
		taskSlot0.cancel();
	}

	protected final void cancelTaskSlot1() {
		if (taskSlot1 == null) {
			return;
		}
		taskSlot1.cancel();
	}

	protected final void cancelTaskSlot2() {
		if (taskSlot2 == null) {
			return;
		}
		taskSlot2.cancel();
	}

	// graphics buffering
	protected final void copyFrontToBack() {
		// Saves the current frame into backBuffer, so copyBackToFront can restore it before later
		// drawing.
		backGraphics.drawImage(frontBuffer, ZERO, ZERO, Graphics.TOP | Graphics.LEFT);
	}

	protected final void copyBackToFront() {
		// Overwrites the whole front buffer with the saved frame.
		frontGraphics.drawImage(backBuffer, ZERO, ZERO, Graphics.TOP | Graphics.LEFT);
	}

	protected final void repaintScreen() {
		// Only requests a paint; the front buffer reaches the screen when the platform calls
		// paint.
		repaint();
	}

	// graphics
	protected final void drawImageAt(int x, int y, Image image) {
		frontGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills the whole screen with white and restores the previous drawing color afterwards.
	 */
	protected final void clearScreen() {
		final int color = frontGraphics.getColor();
		setColor(WHITE);
		frontGraphics.fillRect(ZERO, ZERO, screenWidth, screenHeight);
		setColor(color);
	}

	protected final void clearToBlack() {
		final int color = frontGraphics.getColor();
		setColor(BLACK);
		frontGraphics.fillRect(ZERO, ZERO, screenWidth, screenHeight);
		setColor(color);
	}

	protected final void clearToColor(int clearColor) {
		final int color = frontGraphics.getColor();
		setColor(clearColor);
		frontGraphics.fillRect(ZERO, ZERO, screenWidth, screenHeight);
		setColor(color);
	}

	/**
	 * Sets colors and alignment, and rebuilds the font only when the size actually changes.
	 */
	protected final void configureText(int size, int fgColor, int bgColor, int horzAlignment) {
		textColor = fgColor;
		shadowColor = bgColor;
		textAlign = horzAlignment;

		if (fontSize != size) {
			fontSize = size;
			applyFont();
		}
	}

	// text
	protected final void setFontSize(int size) {
		if (fontSize != size) {
			fontSize = size;
			applyFont();
		}
	}

	protected final void setTextColors(int fgColor, int bgColor) {
		textColor = fgColor;
		shadowColor = bgColor;
	}

	protected final void setTextAlign(int horzAlignment) {
		textAlign = horzAlignment;
	}

	/**
	 * textAlign 0 treats x as the left edge, 1 as the center and 2 as the right edge. Example:
	 * text 40 pixels wide, centered at x 100, starts at 80. The text color is used and the
	 * previous color is restored.
	 */
	protected final void drawText(int x, int y, String string) {
		final int color = frontGraphics.getColor();
		int calculatedX = x;
		final int textWidth = font.stringWidth(string);

		if (textAlign != 0) {
			if (textAlign == 2) {
				calculatedX = calculatedX - textWidth;
			} else if (textAlign == 1) {
				calculatedX = calculatedX - (textWidth / 2);
			}
		}

		frontGraphics.setColor(textColor);
		frontGraphics.drawString(string, calculatedX, y + 1, Graphics.TOP | Graphics.LEFT);
		frontGraphics.setColor(color);
	}

	/**
	 * Fills a box the width of the text and as tall as its baseline in shadowColor first, unless
	 * shadowColor is 0xFFFFFFFF. The default WHITE differs from that value, so by default a white
	 * box is drawn.
	 */
	protected final void drawTextWithShadow(int x, int y, String string) {
		final int color = frontGraphics.getColor();
		int calculatedX = x;
		final int textWidth = font.stringWidth(string);
		final int textHeight = font.getBaselinePosition();

		if (textAlign != 0) {
			if (textAlign == 2) {
				calculatedX = calculatedX - textWidth;
			} else if (textAlign == 1) {
				calculatedX = calculatedX - (textWidth / 2);
			}
		}

		if (shadowColor != 0xFFFFFFFF) {
			frontGraphics.setColor(shadowColor);
			frontGraphics.fillRect(calculatedX, y, textWidth, textHeight);
		}

		frontGraphics.setColor(textColor);
		frontGraphics.drawString(string, calculatedX, y + 1, Graphics.TOP | Graphics.LEFT);
		frontGraphics.setColor(color);
	}

	/**
	 * Switches to size 0 for one string and then restores the previous size, rebuilding the font
	 * both times.
	 */
	protected final void drawTextDefaultFont(int x, int y, String string) {
		final int oldFontSize = fontSize;
		fontSize = 0;
		applyFont();

		drawText(x, y, string);

		fontSize = oldFontSize;
		applyFont();
	}

	protected final void drawShadowedTextDefault(int x, int y, String string) {
		final int oldFontSize = fontSize;
		fontSize = 0;
		applyFont();

		drawTextWithShadow(x, y, string);

		fontSize = oldFontSize;
		applyFont();
	}

	// drawing
	protected final void setColor(int color) {
		frontGraphics.setColor(color);
	}

	protected final void drawLine(int x0, int y0, int x1, int y1) {
		frontGraphics.drawLine(x0, y0, x1, y1);
	}

	protected final void drawHorizontalLine(int x0, int x1, int y) {
		frontGraphics.drawLine(x0, y, x1, y);
	}

	protected final void drawVerticalLine(int x, int y0, int y1) {
		frontGraphics.drawLine(x, y0, x, y1);
	}

	/**
	 * Takes two corners in any order. Subtracting 1 makes the outline cover the same pixels as
	 * fillRect: (10,10)-(20,15) becomes drawRect(10,10,9,4), covering x 10..19 and y 10..14.
	 */
	protected final void drawRectOutline(int x0, int y0, int x1, int y1) {
		frontGraphics.drawRect(	Math.min(x0, x1), Math.min(y0, y1), Math.abs(x0 - x1) - ONE, Math.abs(y0 - y1)
																								- ONE);
	}

	protected final void fillRect(int x0, int y0, int x1, int y1) {
		// Takes two corners in any order; the far row and column are not filled.
		frontGraphics.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x0 - x1), Math.abs(y0 - y1));
	}

	protected final void drawCircle(int x, int y, int width, int height) {
		// x and y are the top-left of the bounding box, so unequal width and height give an
		// ellipse.
		frontGraphics.drawArc(x, y, width, height, ZERO, 360);
	}

	protected final void fillCircle(int x, int y, int width, int height) {
		frontGraphics.fillArc(x, y, width, height, ZERO, 360);
	}

	protected final void drawRoundRect(int x0, int y0, int x1, int y1, int arcSize) {
		frontGraphics.drawRoundRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x0 - x1), Math.abs(y0 - y1), arcSize,
									arcSize);
	}

	protected final void fillRoundRect(int x0, int y0, int x1, int y1, int arcSize) {
		frontGraphics.fillRoundRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x0 - x1), Math.abs(y0 - y1), arcSize,
									arcSize);
	}

	protected final void setClipRect(int x0, int y0, int x1, int y1) {
		// Corner-based clip on the front buffer; resetClip restores the full screen.
		frontGraphics.setClip(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x0 - x1), Math.abs(y0 - y1));
	}

	protected final void resetClip() {
		frontGraphics.setClip(ZERO, ZERO, screenWidth, screenHeight);
	}

	// text settings
	private int fontSize	= ZERO;
	/**
	 * Text state shared by the text helpers: size 0 is the medium font, color black, background
	 * box white and left alignment.
	 */
	private int textColor	= ZERO;
	private int shadowColor	= WHITE;
	private int textAlign	= ZERO;

	// logging
	protected final void logError(Exception e) {
		// DEBUG is a false constant, so nothing is printed and errors are silently dropped.
		if (DEBUG) {
			e.printStackTrace();
		}
	}

	protected final void logMessage(String string) {
		// Prints only when DEBUG is true.
		if (DEBUG) {
			System.out.println(string);
		}
	}

}
