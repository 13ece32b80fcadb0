/*
 * Runs a one-screen tennis match against the phone through BaseCanvas's callbacks. onIntroEnd lays
 * out the court, onNewGame or onResume start play, and each slot-0 timer tick moves the ball,
 * steers the phone's player toward it and redraws. moveBall settles each contact: it either
 * returns the ball through hitBall or gives a point to winPoint. The match array holds both sides'
 * points and games, the player's score and a running flag. It is saved after every change, so
 * Continue after a restart picks it up, and winPoint ends a match by clearing that flag, stopping
 * the timer and submitting the score.
 */
import com.nokia.mid.sound.Sound;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas {

	// the two sides
	protected final int			PLAYER				= ZERO;
	protected final int			PHONE				= ONE;

	// the match state, kept in the record store: points and games of both sides, the player's score, a match running
	protected final int			GAMES				= TWO;
	/**
	 * Indexes follow the sides: match[side] holds a side's points and match[GAMES + side] its
	 * games, so PLAYER and PHONE are the two lowest slots.
	 */
	protected final int			SCORE				= TWO + TWO;
	protected final int			RUNNING				= SCORE + ONE;
	protected final int			STATE_SIZE			= RUNNING + ONE;

	// rules
	protected final int			GAMES_TO_WIN		= 6;
	/**
	 * Only the player earns these. A match won six games to love gives 24 × 10 + 6 × 100 + 1000 =
	 * 1840.
	 */
	protected final int			POINT_SCORE			= 10;
	protected final int			GAME_SCORE			= 100;
	protected final int			MATCH_SCORE			= 1000;
	protected final String[]	POINT_NAMES			= { "0", "15", "30", "40" };

	// timing and speeds in pixels a frame
	protected final int			FRAME_DELAY			= 50;
	protected final int			BALL_SPEED			= 4;
	protected final int			BALL_SIZE			= 5;
	protected final int			PHONE_SPEED			= 2;
	protected final int			PLAYER_STEP			= 8;
	protected final int			ANGLE_STEP			= 4;

	// colors
	protected final int			COURT_GREEN			= 0x208020;
	protected final int			BALL_YELLOW			= 0xffff00;

	// the players' images, packed one after another in one resource
	protected final int[]		IMAGE_LENGTHS		= { 76, 77 };
	Image[] playerImages = new Image[TWO];

	// the racket hit
	private Sound hitSound = new Sound(880, 50);

	int[] match = new int[STATE_SIZE];

	// court
	private int courtLeft;
	private int courtRight;
	private int courtTop;
	private int courtBottom;
	private int netY;

	// players and ball
	int playerX;
	int playerY;
	int phoneX;
	private int phoneY;
	private int playerWidth;
	private int playerHeight;
	int ballX;
	int ballY;
	int ballDX;
	int ballDY;

	// where the phone's player means to meet the ball, off the racket's middle to send it at an angle
	private int phoneAim;

	public GameCanvas() {
		try {
			new ImageReader().readImages(getClass().getResourceAsStream("/players.bin"), IMAGE_LENGTHS, playerImages);
		} catch (IOException e) {
			logError(e);
		}
		// Both sides use the player image's size for racket contact and for keeping inside the
		// court.
		playerWidth = playerImages[PLAYER].getWidth();
		playerHeight = playerImages[PLAYER].getHeight();
	}

	protected boolean isActive() {
		return true;
	}

	protected boolean isVibrationSupported() {
		return true;
	}

	protected void onIntroEnd() {
		// The court follows screenWidth and screenHeight, so it is laid out here; courtTop leaves
		// a strip for the score text drawn at the top.
		courtLeft = EIGHT;
		courtRight = screenWidth - EIGHT;
		courtTop = SIXTEEN + TWO + TWO;
		courtBottom = screenHeight - TWO - TWO;
		netY = (courtTop + courtBottom) / TWO;
		playerY = courtBottom - playerHeight;
		phoneY = courtTop;
		playerX = phoneX = (screenWidth - playerWidth) / TWO;

		showMainMenu();
	}

	protected void onNewGame() {
		match = new int[STATE_SIZE];
		match[RUNNING] = ONE;
		// Saved at once, so a restart's Continue finds a running match even before the first
		// point.
		saveIntArray(match, STATE_SIZE);
		startPlay();
	}

	protected void onResume() {
		// a match left by Exit goes on
		if (match[RUNNING] == ZERO) {
			loadIntArray(match, STATE_SIZE);
			if (match[RUNNING] != ZERO) {
				startPlay();
			}
		}
		drawFrame();
	}

	protected void onUpdate(int timer) {
		// Only slot 0, which startPlay schedules, drives the match; the intro's timer leaves it
		// alone.
		if (timer != ZERO) {
			return;
		}

		moveBall();

		// the phone's player follows the ball
		final int target = ballX + BALL_SIZE / TWO - playerWidth / TWO + phoneAim;
		// The step is clamped to PHONE_SPEED each way: a target 7 pixels to the right moves it 2,
		// so a quick ball can outrun it.
		phoneX += Math.max(-PHONE_SPEED, Math.min(PHONE_SPEED, target - phoneX));
		phoneX = insideCourt(phoneX, playerWidth);

		drawFrame();
	}

	protected void onKeyPressed(int key) {
		final int action = getGameAction(key);
		if ((key == KEY_4) || (action == LEFT)) {
			playerX -= PLAYER_STEP;
		} else if ((key == KEY_6) || (action == RIGHT)) {
			playerX += PLAYER_STEP;
		}
		playerX = insideCourt(playerX, playerWidth);
	}

	private int insideCourt(int x, int width) {
		// Keeps an object of that width wholly between the side lines: x ends between courtLeft
		// and courtRight - width.
		return Math.max(courtLeft, Math.min(courtRight - width, x));
	}

	private void startPlay() {
		serve();
		scheduleTaskSlot0(FRAME_DELAY, ONE);
	}

	private void serve() {
		// the server changes each game
		final boolean playerServes = (match[GAMES] + match[GAMES + ONE]) % TWO == PLAYER;
		ballX = (playerServes ? playerX : phoneX) + (playerWidth - BALL_SIZE) / TWO;
		ballY = playerServes ? playerY - BALL_SIZE - ONE : phoneY + playerHeight + ONE;
		ballDX = randomRange(-TWO, TWO + ONE);
		ballDY = playerServes ? -BALL_SPEED : BALL_SPEED;
	}

	private void moveBall() {
		ballX += ballDX;
		ballY += ballDY;

		// the side lines send the ball back
		if ((ballX < courtLeft) || (ballX > courtRight - BALL_SIZE)) {
			// Pulled back inside before turning, so it cannot stay out and flip direction again
			// next frame.
			ballX = insideCourt(ballX, BALL_SIZE);
			ballDX = -ballDX;
		}

		// A racket counts only for a ball moving toward it, so a ball still overlapping after a
		// hit is not hit twice. A point is scored only when no racket was met: past the bottom
		// baseline it goes to the phone, past the top to the player.
		if ((ballDY > ZERO) && meetsRacket(playerX, playerY)) {
			hitBall(playerX);
		} else if ((ballDY < ZERO) && meetsRacket(phoneX, phoneY)) {
			hitBall(phoneX);
		} else if (ballY > courtBottom) {
			winPoint(PHONE);
		} else if (ballY + BALL_SIZE < courtTop) {
			winPoint(PLAYER);
		}
	}

	private boolean meetsRacket(int x, int y) {
		return (ballX + BALL_SIZE > x) && (ballX < x + playerWidth) && (ballY + BALL_SIZE > y) && (ballY < y + playerHeight);
	}

	private void hitBall(int racketX) {
		// the angle depends on where the ball meets the racket
		ballDX = (ballX + BALL_SIZE / TWO - racketX - playerWidth / TWO) / ANGLE_STEP;
		ballDY = -ballDY;
		// A new aim after every hit makes the phone's player meet the next ball off centre.
		phoneAim = randomRange(-EIGHT, EIGHT + ONE);
		playSound(hitSound);
	}

	void winPoint(int side) {
		final int other = ONE - side;

		++match[side];
		if (side == PLAYER) {
			match[SCORE] += POINT_SCORE;
		} else {
			vibrate(ONE);
		}

		// a game needs four points and two ahead
		if ((match[side] > TWO + ONE) && (match[side] - match[other] > ONE)) {
			match[PLAYER] = ZERO;
			match[PHONE] = ZERO;
			++match[GAMES + side];
			if (side == PLAYER) {
				match[SCORE] += GAME_SCORE;
			}
		}

		if (match[GAMES + side] == GAMES_TO_WIN) {
			if (side == PLAYER) {
				match[SCORE] += MATCH_SCORE;
			}
			// Cleared before saving, so a restart's Continue will not resume a finished match, and
			// drawFrame leaves the ball out.
			match[RUNNING] = ZERO;
			saveIntArray(match, STATE_SIZE);

			cancelTaskSlot0();
			drawFrame();
			submitScore(match[SCORE]);
		} else {
			saveIntArray(match, STATE_SIZE);
			serve();
		}
	}

	String pointsText() {
		final int player = match[PLAYER];
		final int phone = match[PHONE];

		// A count reaches 4 only once both sides have passed 2, since 4-2 or better ends the game.
		// The table index below therefore stays between 0 and 3.
		if ((player > TWO) && (phone > TWO)) {
			if (player == phone) {
				return "Deuce";
			}
			return (player > phone) ? "Advantage you" : "Advantage phone";
		}
		return POINT_NAMES[player] + "-" + POINT_NAMES[phone];
	}

	private void drawFrame() {
		clearToColor(COURT_GREEN);

		// lines and net
		final int centerX = screenWidth / TWO;
		// The service lines sit halfway between the net and each baseline, and the centre line
		// joins them.
		final int serviceDepth = (netY - courtTop) / TWO;
		setColor(WHITE);
		drawRectOutline(courtLeft, courtTop, courtRight + ONE, courtBottom + ONE);
		drawHorizontalLine(courtLeft, courtRight, netY - serviceDepth);
		drawHorizontalLine(courtLeft, courtRight, netY + serviceDepth);
		drawVerticalLine(centerX, netY - serviceDepth, netY + serviceDepth);
		setColor(LIGHT_GRAY);
		fillRect(courtLeft - TWO, netY - ONE, courtRight + TWO + ONE, netY + TWO);

		// players and ball
		drawImageAt(playerX, playerY, playerImages[PLAYER]);
		drawImageAt(phoneX, phoneY, playerImages[PHONE]);
		if (match[RUNNING] != ZERO) {
			setColor(BALL_YELLOW);
			fillCircle(ballX, ballY, BALL_SIZE, BALL_SIZE);
		}

		// score
		setTextColors(WHITE, COURT_GREEN);
		setTextAlign(ZERO);
		drawText(TWO, ZERO, pointsText());
		setTextAlign(TWO);
		drawText(screenWidth - TWO, ZERO, "Games " + match[GAMES] + "-" + match[GAMES + ONE]);

		repaintScreen();
	}

	protected String getInstructions() {
		return "Win the point by hitting the ball past the phone's baseline. Move your player, at the bottom, with "
				+ "4 and 6 or the joystick's left and right. Where the ball meets the racket sets its angle.\n"
				+ "Scoring is tennis: 0, 15, 30, 40, deuce and advantage, then game. The first to " + GAMES_TO_WIN
				+ " games wins the set and the match.\nThe soft keys open the main menu; Continue goes on with the match.";
	}

	protected String getCredits() {
		return "Pocket Tennis\nMade by the Pocket Tennis developers.";
	}
}
