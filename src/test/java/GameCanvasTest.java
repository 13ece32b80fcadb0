/*
 * Checks scoring, racket physics, image loading and randomRange on the GameCanvas of a freshly
 * started emulator. Each test starts a new match and pauses it, so winPoint and onUpdate run only
 * when called and the frame timer moves nothing in between.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the match rests on, and the images it draws, in the game the emulator started. */
public class GameCanvasTest {

	private GameCanvas game;

	@Before
	public void startPausedMatch() throws Exception {
		// Wiped first, so no saved match or score from an earlier test is loaded.
		Emulator.wipeRecordStores();
		game = Emulator.start().gameCanvas;
		Emulator.choose("New game");
		// the soft key opens the main menu, which holds the game loop
		Emulator.key(-6);
	}

	private void points(int side, int count) {
		for (int i = 0; i < count; i++) {
			game.winPoint(side);
		}
	}

	@Test
	public void tennisScoringRunsThroughDeuceAndAdvantageToGameAndSet() {
		points(game.PLAYER, 2);
		points(game.PHONE, 1);
		assertEquals("30-15", game.pointsText());
		// The phone reaches 40 at 2-3. Player, phone, phone then take it through 3-3 deuce, 4-3
		// advantage, 4-4 deuce and 4-5 advantage, and the last phone point makes 4-6, a game.
		points(game.PHONE, 2);
		assertEquals("30-40", game.pointsText());
		points(game.PLAYER, 1);
		assertEquals("Deuce", game.pointsText());
		points(game.PLAYER, 1);
		assertEquals("Advantage you", game.pointsText());
		points(game.PHONE, 1);
		assertEquals("Deuce", game.pointsText());
		points(game.PHONE, 1);
		assertEquals("Advantage phone", game.pointsText());
		points(game.PHONE, 1);
		assertEquals("0-0", game.pointsText());
		assertEquals(0, game.match[game.GAMES]);
		assertEquals(1, game.match[game.GAMES + 1]);

		// a lost match still scores the player's points, below a won one
		points(game.PHONE, 4 * 4);
		assertEquals(1, game.match[game.RUNNING]);
		points(game.PHONE, 4);
		assertEquals(0, game.match[game.RUNNING]);
		assertEquals(40, game.match[game.SCORE]);
	}

	@Test
	public void theRacketSendsTheBallBackAtAnAngleAndAMissedBallIsThePhonesPoint() {
		game.ballX = game.playerX;
		// Moving down 4, the ball overlaps the racket after one frame. Hitting at the left edge
		// gives a negative ballDX, as worked out in hitBall.
		game.ballY = game.playerY - 4;
		game.ballDX = 0;
		game.ballDY = 4;
		game.onUpdate(0);
		assertTrue(game.ballDY < 0);
		assertTrue(game.ballDX < 0);

		// Shifted 40 pixels right, the ball misses the 24-pixel racket and falls past the baseline
		// within four frames.
		game.ballX = game.playerX + 40;
		game.ballDY = 4;
		for (int i = 0; i < 4; i++) {
			game.onUpdate(0);
		}
		assertEquals("0-15", game.pointsText());

		// the intro's timer leaves the match alone
		final int ballY = game.ballY;
		game.onUpdate(-1);
		assertEquals(ballY, game.ballY);
	}

	@Test
	public void thePlayersImagesComeFromThePackedResource() {
		final Image player = game.playerImages[game.PLAYER];
		final Image phone = game.playerImages[game.PHONE];
		final int[] colors = new int[2];
		player.getRGB(colors, 0, 1, 0, 0, 1, 1);
		// The top-left pixel of each image is read, so differing colours show the two images were
		// split apart, not read twice from the same bytes.
		phone.getRGB(colors, 1, 1, 0, 0, 1, 1);

		assertEquals(24, player.getWidth());
		assertEquals(6, phone.getHeight());
		assertNotEquals(colors[0], colors[1]);
	}

	@Test
	public void readImageReadsAnImageLargerThanItsBuffer() throws Exception {
		final BufferedImage noise = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		final Random random = new Random(1);
		for (int i = 0; i < 100 * 100; i++) {
			noise.setRGB(i % 100, i / 100, random.nextInt());
		}
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(noise, "png", png);
		// Random pixels barely compress, so the PNG exceeds 8192 bytes and readImage needs more
		// than one read to get it.
		assertTrue(png.size() > 8192);

		final Image image = new ImageReader().readImage(new ByteArrayInputStream(png.toByteArray()), png.size());
		assertEquals(100, image.getWidth());
	}

	/** Gives at most 50 bytes a read, as a stream from a jar or a network may. */
	private static InputStream fewBytesAtATime(byte[] bytes) {
		return new FilterInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 50));
			}
		};
	}

	@Test
	public void imagesAreReadWholeFromAStreamThatGivesAFewBytesAtATime() throws Exception {
		final byte[] packed = Files.readAllBytes(Paths.get("src/main/resources/players.bin"));
		// Short reads must still yield whole images, both alone and when readImages cuts the
		// stream in two.
		assertEquals(24, new ImageReader().readImage(fewBytesAtATime(packed), game.IMAGE_LENGTHS[0]).getWidth());

		final Image[] images = new Image[2];
		new ImageReader().readImages(fewBytesAtATime(packed), game.IMAGE_LENGTHS, images);
		assertEquals(6, images[1].getHeight());
	}

	@Test
	public void randomRangeCalledTwiceInTheSameMillisecondGivesOtherValues() {
		int repeats = 0;
		for (int i = 0; i < 100; i++) {
			// Two calls in a row would often match if the generator were reseeded each time; fewer
			// than 10 repeats in 100 shows it is not.
			if (game.randomRange(0, 1000) == game.randomRange(0, 1000)) {
				repeats++;
			}
		}
		assertTrue(repeats < 10);
	}
}
