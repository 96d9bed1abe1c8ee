/*
 * Runs the real MIDlet in a headless emulator against a loopback server socket that plays the
 * server's part. Setup points the JAD at that socket, accepts the client, sends a state line and
 * waits for the client's "z" and the new game; teardown sends "<*>x", drains the client until it
 * closes, and waits for the emulator to drop the MIDlet. Helpers send lines, read up to an
 * expected prefix, poll conditions, press keys through the emulator and read GameScreen's private
 * fields by reflection. Board edits hold the canvas lock, which paint and keyPressed also hold, so
 * no frame sees a half-changed board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the real MIDlet headless against its own server socket, which plays the game
 * server: it sends server lines and keys and reads what the client sends back.
 */
public class GameHostTest {

	private ServerSocket server;
	private Socket client;
	private BufferedReader fromClient;
	private OutputStream toClient;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
		// client.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Path jad = Files.createTempFile("game", ".jad");
		// Only the text "localhost:5555" is replaced, so the JAD must name the server that way for
		// the MIDlet to reach this socket.
		Files.writeString(jad, Files.readString(Paths.get("GameHost.jad"))
			.replace("localhost:5555", "localhost:" + server.getLocalPort()));
		Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.toString(), "GameHost"});
		client = server.accept();
		// With the 20 second timeout a silent client makes readLine throw instead of hanging the
		// test.
		client.setSoTimeout(20000);
		fromClient = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
		toClient = client.getOutputStream();
		// paintFrame makes the game on this line; startParsesStateAndWaits checks the fields it
		// yields.
		send("state 12 me 100 50 0 6");
		expect("z");
		// the game is made, then parseState reads the line up to the kinds last
		waitFor(() -> game() != null && game().round == 6);
	}

	@After
	public void stop() throws Exception {
		try {
			// Closing the game closes the connection, so readLine ends with null; an IOException
			// means the socket was gone already, as after closeEndsTheMidlet.
			send("<*>x");
			while (fromClient.readLine() != null) {
			}
		} catch (IOException closedAlready) {
		}
		server.close();
		// the MIDlet is gone once the emulator has put its launcher in its place
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameHost));
	}

	private void send(String line) throws Exception {
		toClient.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		toClient.flush();
	}

	/** Reads the client's lines up to one that starts with the expected text. */
	private void expect(String line) throws Exception {
		// Lines that don't match are skipped, so earlier replies don't matter; null means the
		// client closed.
		for (String read; (read = fromClient.readLine()) != null; ) {
			if (read.startsWith(line)) return;
		}
		fail("no " + line);
	}

	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 200 times 50 ms, about ten seconds, then asserts once more so a condition
		// met on the last poll still passes.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private static GameScreen game() {
		return GameHost.activeGame;
	}

	private static void press(int keyCode) throws Exception {
		// The 150 ms sleep is longer than the frame loop's 100 ms sleep, giving a frame time to
		// run before the next step.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(150);
	}

	private static void pressAction(int action) throws Exception {
		// getKeyCode gives a key for the action, which the canvas's getGameAction maps back in
		// handleKey.
		press(GameHost.canvas.getKeyCode(action));
	}

	private static Object field(String name) {
		try {
			// getDeclaredField finds only fields declared in GameScreen itself, private ones
			// included.
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(game());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private void startRound() throws Exception {
		send("<*>1 23 abc 100");
		// play begins once the board has slid in
		waitFor(() -> game().state == 2 && !(Boolean) field("boardShift"));
	}

	/**
	 * A board with no run (kinds 0-3) where picking the cursor's cell (5,5) and moving it up makes
	 * a run of kind 5 in row 5.
	 */
	private Tile[][] boardWithMatchAbove() {
		// The array is the game's own, so the writes below change the live board.
		Tile[][] tiles = (Tile[][]) field("tiles");
		synchronized (GameHost.canvas) {
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++) tiles[x][y].currentIndex = (x + 2 * y) % 4;
			// Cell (5,5) holds (5 + 10) % 4 = 3; swapping it with (5,4) brings kind 5 beside (3,5)
			// and (4,5).
			tiles[3][5].currentIndex = 5;
			tiles[4][5].currentIndex = 5;
			tiles[5][4].currentIndex = 5;
		}
		return tiles;
	}

	private static boolean hasRunOfThree(Tile[][] t) {
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				int kind = t[x][y].currentIndex;
				// x < 6 keeps x + 2 inside the 8 columns; the y < 6 check does the same for rows.
				if (x < 6 && t[x + 1][y].currentIndex == kind && t[x + 2][y].currentIndex == kind) return true;
				if (y < 6 && t[x][y + 1].currentIndex == kind && t[x][y + 2].currentIndex == kind) return true;
			}
		return false;
	}

	@Test
	public void startParsesStateAndWaits() throws Exception {
		assertEquals(100, game().state);
		// drawWaiting's last line
		waitFor(() -> "按左键小菜单可边打边聊".equals(game().message));
		assertEquals("me", game().playerNames[0]);
		// The icon field 12 of the state line is read as 11.
		assertEquals(11, game().playerIcons[0]);
		assertEquals(100, game().maxHp);
		assertEquals(50, game().myHp);
		assertEquals(6, game().round);
	}

	@Test
	public void roundStartsWithShuffledBoardAndBareOneWaitsAgain() throws Exception {
		startRound();
		assertEquals("abc", game().playerNames[1]);
		// The round line's icon 23 is read as 21.
		assertEquals(21, game().playerIcons[1]);
		assertFalse(hasRunOfThree((Tile[][]) field("tiles")));
		// A bare "<*>1" names no opponent, so the game waits again and the opponent's name is
		// cleared.
		send("<*>1");
		waitFor(() -> game().state == 100);
		assertNull(game().playerNames[1]);
	}

	@Test
	public void shuffleNeverLeavesRunOfThree() throws Exception {
		Method shuffle = GameScreen.class.getDeclaredMethod("shuffle");
		shuffle.setAccessible(true);
		// The shuffle is random, so it is run 200 times, each under the canvas lock.
		for (int i = 0; i < 200; i++) {
			synchronized (GameHost.canvas) {
				shuffle.invoke(game());
				assertFalse(hasRunOfThree((Tile[][]) field("tiles")));
			}
		}
	}

	@Test
	public void cursorWrapsAndSwapMatchClearsRefillsAndSendsScore() throws Exception {
		startRound();
		// From column 5, three steps right pass 6 and 7 and wrap to 0; three left bring the cursor
		// back.
		for (int i = 0; i < 3; i++) pressAction(Canvas.RIGHT);
		waitFor(() -> (Integer) field("cursorX") == 0);
		for (int i = 0; i < 3; i++) pressAction(Canvas.LEFT);
		Tile[][] tiles = boardWithMatchAbove();
		List<Tile> run = Arrays.asList(tiles[3][5], tiles[4][5], tiles[5][4]);
		// KEY_NUM5 picks the cell like FIRE; state 3 is the wait for the direction to move it.
		press(Canvas.KEY_NUM5);
		waitFor(() -> game().state == 3);
		pressAction(Canvas.UP);
		// The client reports its score as an "s " line.
		expect("s ");
		waitFor(() -> game().state == 2);
		// the run's tiles are gone, and every cell holds a tile again
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) assertTrue(tiles[x][y].present && !run.contains(tiles[x][y]));
	}

	@Test
	public void clearedBonusTileSendsItsSkill() throws Exception {
		startRound();
		Tile[][] tiles = boardWithMatchAbove();
		tiles[3][5].isBonusTile = true;
		// The run holds this bonus tile, so clearing it sends its bonusType as "t 3".
		tiles[3][5].bonusType = 3;
		pressAction(Canvas.FIRE);
		pressAction(Canvas.UP);
		expect("t 3");
	}

	@Test
	public void swapWithoutMatchLowersScoreFlooredAtZero() throws Exception {
		startRound();
		Tile[][] tiles = boardWithMatchAbove();
		tiles[5][4].currentIndex = 1;
		game().myHp = 5;
		// the cell (5,5) holds kind 3 and moves down with the cursor: 5 - (3 + 1)
		pressAction(Canvas.FIRE);
		pressAction(Canvas.DOWN);
		waitFor(() -> game().state == 2);
		assertEquals(1, game().myHp);
		// A second miss from 1 would go below zero, and the score stays at 0.
		pressAction(Canvas.FIRE);
		pressAction(Canvas.DOWN);
		waitFor(() -> game().state == 2);
		assertEquals(0, game().myHp);
	}

	@Test
	public void opponentSkillsShowTheirBanner() throws Exception {
		startRound();
		game().myHp = 60;
		// Skills 8 down to 1 each set activeSkill to n - 1 and start the icon scroll.
		for (int n = 8; n >= 1; n--) {
			send("<*>t " + n);
			final int skill = n - 1;
			waitFor(() -> game().activeSkill == skill && (Boolean) field("iconScroll"));
			if (n == 6) assertEquals(54, game().myHp);
		}
		// ten attacks in a row take more than the nine slots, and play goes on
		for (int i = 0; i < 10; i++) send("<*>t 7");
		// A score line taken after the overflow shows the game still reads its messages.
		send("<*>s 40");
		waitFor(() -> game().oppHp == 40);
	}

	@Test
	public void opponentScoreFillsGauge() throws Exception {
		send("<*>s 40");
		waitFor(() -> game().oppHp == 40);
	}

	@Test
	public void tipsScrollOneAfterAnother() throws Exception {
		send("<*> tip:a");
		send("<*> tip:b");
		// phraseX below 208, the screen's width, means the first tip has begun to scroll while the
		// second waits.
		waitFor(() -> game().phrases.size() == 2 && game().phraseX < 208);
		assertEquals("a", game().phrases.elementAt(0));
		waitFor(() -> game().phrases.size() == 1);
		assertEquals("b", game().phrases.elementAt(0));
	}

	@Test
	public void phizPutsNamesAndIconsIntoIntro() throws Exception {
		send("<*>phiz me abc {@12}{@a3} {@45}");
		startRound();
		assertEquals("abc", field("oppName"));
		String[] mine = (String[]) field("myPhizCodes");
		assertEquals("12", mine[0]);
		assertEquals("a3", mine[1]);
		// Only two codes are given for this player, so the third slot stays null.
		assertNull(mine[2]);
		assertEquals("45", ((String[]) field("oppPhizCodes"))[0]);
	}

	@Test
	public void resultAsksOnceForRematch() throws Exception {
		startRound();
		send("<*>win");
		waitFor(() -> GameHost.dialog.commands != null);
		assertEquals("是否再玩一局?", GameHost.dialog.message);
		// FIRE takes the first option, which sends "con" and returns to waiting.
		pressAction(Canvas.FIRE);
		expect("con");
		waitFor(() -> game().state == 100);
		// the next round asks again
		startRound();
		send("<*>score 3:1");
		send("<*>lose");
		waitFor(() -> GameHost.dialog.commands != null);
		assertEquals("3:1", GameHost.dialog.message);
		// DOWN moves to the second option, which sends "end"; the sleep checks that no dialog
		// opens again.
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		expect("end");
		Thread.sleep(1500);
		assertNull(GameHost.dialog.commands);
	}

	@Test
	public void opponentQuitAsksToEndOrWait() throws Exception {
		send("<*>Q");
		waitFor(() -> GameHost.dialog.commands != null);
		assertEquals("结束", GameHost.dialog.labels.elementAt(0));
		assertEquals("等待", GameHost.dialog.labels.elementAt(1));
		// -7 is the right soft key; this dialog isn't cancelable, so it stays open.
		press(-7);
		assertTrue(GameHost.dialog.commands != null);
		// UP from the first of two options wraps to the second, whose ESC command goes to messages
		// without the ESC.
		pressAction(Canvas.UP);
		pressAction(Canvas.FIRE);
		waitFor(() -> GameHost.dialog.commands == null);
		assertTrue(GameHost.messages.contains("等待"));
		send("<*>Q");
		waitFor(() -> GameHost.dialog.commands != null);
		pressAction(Canvas.FIRE);
		expect("exit2");
	}

	@Test
	public void closeEndsTheMidlet() throws Exception {
		send("<*>x");
		// "<*>x" ends the MIDlet and its connection, so the client's stream ends.
		assertNull(fromClient.readLine());
		assertNull(GameHost.activeGame);
	}

	@Test
	public void endMessageSendsEnd() throws Exception {
		send("<*>end");
		expect("end");
	}

	@Test
	public void leftSoftKeyOpensMenu() throws Exception {
		// -6, the left soft key, opens the menu; being cancelable, it closes on -7.
		press(-6);
		waitFor(() -> "菜单".equals(GameHost.dialog.message));
		press(-7);
		waitFor(() -> GameHost.dialog.commands == null);
		press(-6);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		expect("exit2");
	}

	@Test
	public void helpOpensOnlyDuringPlayAndEachKeyTurnsPage() throws Exception {
		press(-6);
		// Help opens only in play, state 2, so before the round the state stays 100.
		pressAction(Canvas.FIRE);
		assertEquals(100, game().state);
		startRound();
		press(-6);
		pressAction(Canvas.FIRE);
		waitFor(() -> game().state == 7);
		for (int i = 0; i < 3; i++) pressAction(Canvas.FIRE);
		waitFor(() -> game().state == 2);
	}
}
