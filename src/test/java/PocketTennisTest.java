/*
 * Plays PocketTennis through the emulator's menus, soft keys and commands as a player would. Each
 * test starts from empty record stores, then checks the menu, movement, pausing and continuing,
 * the high-score table, vibration settings and resuming a saved match after a restart.
 * Emulator.start is called again within a test to check what the record store keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The player's jobs, through PocketTennis started as the emulator starts it. */
public class PocketTennisTest {

	@Before
	public void freshPhone() {
		Emulator.wipeRecordStores();
	}

	@Test
	public void introEndsInTheMainMenu() throws Exception {
		Emulator.start();
		final List menu = (List) Emulator.current();

		assertEquals("Main menu", menu.getTitle());
		final String[] entries = { "New game", "Continue", "Instructions", "High scores", "Settings", "Credits", "Exit" };
		assertEquals(entries.length, menu.size());
		for (int i = 0; i < entries.length; i++) {
			assertEquals(entries[i], menu.getString(i));
		}
	}

	@Test
	public void newGamePutsABallInPlayAndKeysMoveThePlayerInsideTheCourt() throws Exception {
		final GameCanvas game = Emulator.start().gameCanvas;
		Emulator.choose("New game");
		assertSame(game, Emulator.current());
		final int ballY = game.ballY;
		Thread.sleep(200);
		// The 200 ms sleep lets several frame ticks move the ball.
		assertNotEquals(ballY, game.ballY);

		final int x = game.playerX;
		Emulator.key(Canvas.KEY_NUM4);
		assertEquals(x - 8, game.playerX);
		// Net effect is +8 from the start: -8 from 4, then +8 each from RIGHT and 6. Twelve
		// presses to the left then pin the player at the left side line, 8.
		Emulator.key(game.getKeyCode(Canvas.RIGHT));
		Emulator.key(Canvas.KEY_NUM6);
		assertEquals(x + 8, game.playerX);
		for (int i = 0; i < 12; i++) {
			Emulator.key(game.getKeyCode(Canvas.LEFT));
		}
		assertEquals(8, game.playerX);
	}

	@Test
	public void softKeyOpensTheMenuAndContinueCarriesOn() throws Exception {
		final GameCanvas game = Emulator.start().gameCanvas;
		Emulator.choose("New game");
		game.winPoint(game.PLAYER);

		// Soft key -6 opens the menu, which stops the ball; Continue restarts it with the 15-0
		// score kept.
		Emulator.key(-6);
		assertEquals("Main menu", Emulator.current().getTitle());
		final int ballY = game.ballY;
		Thread.sleep(200);
		assertEquals(ballY, game.ballY);

		Emulator.choose("Continue");
		assertSame(game, Emulator.current());
		Thread.sleep(200);
		assertNotEquals(ballY, game.ballY);
		assertEquals("15-0", game.pointsText());
	}

	@Test
	public void aWonMatchEntersTheHallOfFameAndStaysThereAfterARestart() throws Exception {
		final GameCanvas game = Emulator.start().gameCanvas;
		Emulator.choose("New game");
		Emulator.key(-6);
		for (int i = 0; i < 6 * 4; i++) {
			game.winPoint(game.PLAYER);
		}
		Emulator.settle();

		final Form entry = (Form) Emulator.current();
		assertEquals("Hall of fame", entry.getTitle());
		// Twenty-four straight points are six love games: 24 × 10 + 6 × 100 + 1000 = 1840.
		assertEquals("Your score is 1840.", ((StringItem) entry.get(0)).getText());
		((TextField) entry.get(1)).setString("ACE");
		Emulator.command("Save");
		assertEquals("High scores", Emulator.current().getTitle());

		// Started again to show the entry was kept in the record store.
		final GameCanvas next = Emulator.start().gameCanvas;
		Emulator.choose("High scores");
		assertEquals("01  0001840  ACE", ((StringItem) ((Form) Emulator.current()).get(0)).getLabel());

		// a deuce game scores more; a name of fifteen bytes keeps to the whole letters of its ten
		Emulator.command("Back");
		Emulator.choose("New game");
		Emulator.key(-6);
		// After three phone points the player needs five points in the first game (3-3, 4-3, then
		// 5-3) and four in each of the other five. That makes 25 points and 250 + 600 + 1000 =
		// 1850.
		for (int i = 0; i < 3; i++) {
			next.winPoint(next.PHONE);
		}
		for (int i = 0; i < 6 * 4 + 1; i++) {
			next.winPoint(next.PLAYER);
		}
		Emulator.settle();
		((TextField) ((Form) Emulator.current()).get(1)).setString("A\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4\u00c4");
		Emulator.command("Save");
		final Form scores = (Form) Emulator.current();
		assertEquals("01  0001850  A\u00c4\u00c4\u00c4\u00c4", ((StringItem) scores.get(0)).getLabel());
		assertEquals("02  0001840  ACE", ((StringItem) scores.get(1)).getLabel());
	}

	@Test
	public void menusShowTheirTextsAndExitEndsTheMidlet() throws Exception {
		final PocketTennis midlet = Emulator.start();
		Emulator.choose("Instructions");
		assertTrue(((StringItem) ((Form) Emulator.current()).get(0)).getText().indexOf("4 and 6") > 0);
		Emulator.command("Back");
		Emulator.choose("Credits");
		assertTrue(((StringItem) ((Form) Emulator.current()).get(0)).getText().startsWith("Pocket Tennis"));
		Emulator.command("Back");

		Emulator.choose("Exit");
		// After Exit the emulator has no context left for the MIDlet.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void settingsTurnVibrationOffAndOn() throws Exception {
		final GameCanvas game = Emulator.start().gameCanvas;
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Emulator.choose("Settings");
			final List settings = (List) Emulator.current();
			// Entry 1 is Vibrate; unticking it means the phone's point prints nothing, and ticking
			// it again brings back DeviceControl's printed line.
			assertEquals("Vibrate", settings.getString(1));
			settings.setSelectedIndex(1, false);
			Emulator.command("Back");
			game.winPoint(game.PHONE);
			assertEquals("", printed.toString());

			Emulator.choose("Settings");
			settings.setSelectedIndex(1, true);
			Emulator.command("Back");
			game.winPoint(game.PHONE);
			assertTrue(printed.toString().startsWith("vibra on"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void continueAfterARestartGoesOnWithTheSavedMatchUntilItIsOver() throws Exception {
		GameCanvas game = Emulator.start().gameCanvas;
		Emulator.choose("New game");
		Emulator.key(-6);
		// Six player points win a game at 4-0 and then reach 30-0. The phone's point makes 30-15,
		// and Exit leaves that saved.
		final int[] points = { 0, 0, 0, 0, 0, 0, 1 };
		for (int i = 0; i < points.length; i++) {
			game.winPoint(points[i]);
		}
		Emulator.choose("Exit");

		game = Emulator.start().gameCanvas;
		Emulator.choose("Continue");
		assertEquals("30-15", game.pointsText());
		assertEquals(1, game.match[game.GAMES]);
		final int ballY = game.ballY;
		Thread.sleep(200);
		assertNotEquals(ballY, game.ballY);

		Emulator.key(-6);
		// Enough player points to end the match. A restart's Continue then loads RUNNING as zero
		// and does not start play.
		for (int i = 0; i < 5 * 4; i++) {
			game.winPoint(game.PLAYER);
		}
		game = Emulator.start().gameCanvas;
		Emulator.choose("Continue");
		assertEquals(0, game.match[game.RUNNING]);
	}
}
