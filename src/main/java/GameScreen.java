/*
 * Runs one screen of a two-player networked tile-matching game on a 208×208 MIDP display: the
 * player swaps neighbouring tiles on an 8×8 board to line up three of a kind, which are cleared,
 * dropped and refilled while the two HP gauges change. The constructor loads images, sends "z" and
 * registers the screen as GameHost.activeGame. processMessages then passes each queued host
 * message to handleMessage, which changes state, HP and the skill-effect flags. handleKey moves
 * the cursor and swaps tiles. paintGame runs once per frame: it advances the state machine through
 * updateState (2 free cursor, 3 tile selected, 4 match check, 5 drop) and then draws the layers in
 * a fixed order. Every step shares the fields: tiles, the cursor, the effect flags and
 * redrawScreen, which decides when the offscreen buffer is rebuilt.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;


/**
 * Each instance puts itself in GameHost.activeGame in its constructor, and the "<*>x" message
 * clears that reference again.
 */
public final class GameScreen implements RandomSource {


	/**
	 * The constructor reseeds this generator from the clock, and shuffle, dropCells and
	 * scrambleBoard all take their values from it.
	 */
	private Random random = new Random();

	public String[] playerNames = new String[2];

	/**
	 * Indexed by activeSkill 0..7 for messages "<*>t 1".."<*>t 8", and by bonusType-1 for cleared
	 * bonus tiles, so the order must match the 8-pixel icon columns of skillImage.
	 */
	private String[] skillNames = {
		"时间静止术",
		"十字冰冻术",
		"光标混乱术",
		"暴力刷屏术",
		"上下颠倒术",
		"积分打折术",
		"神龟大法",
		"微型手雷"};

	/**
	 * Values used: 100 waiting for an opponent, 0 and 1 intro slides, 2 free cursor, 3 tile
	 * selected, 4 match check, 5 drop and refill, 7 help pages, 8 result.
	 */
	public int state;
	public int activeSkill;
	public int subPhase;

	private Image tileImages;
	private Image bkImages;
	private Image centerImage;
	private Image freezeImage;
	private Image panelImage;
	private Image versusImage;
	private Image clockImage;
	private Image skillImage;
	private Image bwImage;
	private Image ninjaTurtlesImage;
	private Image hpLine;
	private Image winSymbol;
	private Image loseSymbol;
	private Image winImage;
	private Image loseImage;
	private Image tortoiseImage;
	private Image[] heroImages = new Image[2];
	private Image[] numberImages = new Image[2];
	private Image[] iconImages = new Image[4];
	private Image[] hpBars = new Image[2];
	private Image[] helps = new Image[3];
	private Image[] pageImages = new Image[3];

	/**
	 * Indexed [x][y], with x the column. Cell (x, y) is drawn at pixel (x*16+40, y*16+40), so the
	 * board spans pixels 40..168 on both axes.
	 */
	private Tile[][] tiles = new Tile[8][8];

	public int round;
	/**
	 * Each entry is an icon number built as firstDigit*9 + rest and drawn through
	 * GameHost.drawNumber.
	 */
	public int[] playerIcons = new int[2];

	public int myHp;
	public int oppHp;
	/**
	 * drawGauges divides by maxHp, so a join message or parseState must set it before any state
	 * other than 100 is painted.
	 */
	public int maxHp;

	private int slideStep;
	private int helpIndex;
	private int comboLevel;
	private int resultStep;

	/**
	 * Both coordinates stay in 0..7; every move wraps from one edge to the other.
	 */
	private int cursorX = 5, cursorY = 5;

	/**
	 * Frame counter for state 4. The no-match path adds 3 per frame and ends after four frames (3,
	 * 6, 9, 12 > 10). The match path adds 1 and moves on after four frames (1, 2, 3, 4 > 3).
	 */
	private int swapTimer;
	private int clockFrame;
	private int scrollX;
	private int scrollY;
	/**
	 * Moves left 10 pixels per frame while the skill banner scrolls, and is recomputed from the
	 * panel width when the banner ends.
	 */
	private int iconX = 152;
	private int textOffset;
	private int attackSlot;
	private int blinkPhase;

	/**
	 * 500 marks an idle slot. An active slot counts down from 20 one step per frame and returns to
	 * 500 once it drops below -20.
	 */
	private int[] attackReady = new int[9];
	private int[] attackX = new int[9];
	private int[] attackY = new int[9];
	private int[] skillTileX = new int[9];
	private int[] skillTileY = new int[9];
	/**
	 * Number of columns (on slide-in) or bottom rows (on slide-out and in the result state) still
	 * drawn. From -1, drawSlideIn needs nine frames to reach 8.
	 */
	private int visibleRows = -1;
	private int stopTicks;
	private int reverseTicks;
	private int scrambleTicks;

	/**
	 * Per-cell frame countdown; any nonzero cell is frozen, shows freezeImage and cannot be
	 * selected. It has nine entries per axis, but only 0..7 map to board cells.
	 */
	private int[][] freezeTimer = new int[9][9];
	/**
	 * A nonzero entry holds the type of a cleared bonus tile whose icon is still flying to the
	 * panel; clearedBonusX/Y hold its current pixel position.
	 */
	private int[][] clearedBonusType = new int[8][8];
	private int[][] clearedBonusX = new int[8][8];
	private int[][] clearedBonusY = new int[8][8];
	/**
	 * Pixel jitter for each tile, subtracted from its drawn position. scrambleBoard sets it and
	 * clears it again when the effect ends.
	 */
	private int[][] xoff = new int[8][8];
	private int[][] yoff = new int[8][8];

	private boolean showPenalty;
	private boolean iconScroll;
	/**
	 * Starts true, so the first board is revealed by drawSlideIn column by column.
	 */
	private boolean boardShift = true;
	private boolean timeStopEffect;
	private boolean freezeEffect;
	private boolean reverseControls;
	private boolean refreshBoard;
	private boolean attackEffect;
	private boolean gridFlip;
	private boolean shockMode;
	private boolean win;
	private boolean cursorVisible = true;
	private int turnCount;
	private Sprite hero1, hero2, turtle;

	/**
	 * Offscreen copy of the board area. drawBoard rebuilds it only when redrawScreen is set and
	 * otherwise just blits it.
	 */
	public Image buffer = Image.createImage(208, 208);
	public Graphics bufferGraphics = buffer.getGraphics();

	private boolean redrawScreen = true;
	private boolean askRematch = true;
	private String scoreText;

	/**
	 * x position of the scrolling tip at the head of phrases; it resets to the right edge (208)
	 * for each new phrase.
	 */
	public int phraseX = 208;
	public Vector phrases = new Vector();

	private String myName = "";
	private String oppName = "";
	/**
	 * Up to five two-character codes per player, shown by drawNames as icons.
	 */
	private String[] myPhizCodes = new String[5];
	private String[] oppPhizCodes = new String[5];

	/**
	 * Scratch text reused by drawWaiting for each of its two lines.
	 */
	public String message = null;


    public GameScreen(){
        // Random tile kinds and scramble offsets change from one run to the next because of this
        // seed.
        random.setSeed(System.currentTimeMillis());
        loadImages();
        // All attack slots start idle (500), so drawAttacks skips them until a "<*>t 7" message
        // arrives.
        fillArray(skillTileX, -1);
        fillArray(skillTileY, -1);
		fillArray(attackReady, 500);
        // State 100 shows the waiting screen until a "<*>1 ..." message names an opponent.
        state=100;
        GameHost.send("z");
        GameHost.activeGame=this;
    }

    /**
     * A nonzero result removes the message. The i-- keeps the loop from skipping the element that
     * shifts into slot i. A negative result (only "<*>x") stops the loop and leaves later messages
     * queued. A zero result leaves the message in place for a later call. The method always
     * returns 0.
     */
    public final byte processMessages(Vector messages) {
        for (int i = 0; i < messages.size(); i++) {
            byte result = handleMessage((String) messages.elementAt(i));
            if (result != 0) {
                messages.removeElementAt(i);
                if (result < 0) break;
                i--;
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the message is consumed, -1 on "<*>x", and 0 when it is not handled, in which
     * case processMessages keeps it.
     */
    private byte handleMessage(String data) {

        if (data.startsWith("<*>phiz ")) {

            // The message is "<*>phiz myName oppName myList oppList" split on single spaces; with
            // fewer than five tokens, elementAt throws.
            Vector params=new Vector();
            int startAt=0;
            for(int i = 0;i<data.length(); ++i) {
                if(data.charAt(i) != ' ') continue;
                params.addElement(data.substring(startAt, i));
                startAt = i + 1;
            }
            params.addElement(data.substring(startAt));

            myName=String.valueOf(params.elementAt(1));
            oppName=String.valueOf(params.elementAt(2));
            String myPhiz=String.valueOf(params.elementAt(3));
            String oppPhiz=String.valueOf(params.elementAt(4));
            params.removeAllElements();
            startAt = 0;
            // The list is split on '}' and each piece loses its first two characters. The text
            // after the last '}' is discarded. myPhizCodes has five slots, so the list may hold at
            // most five entries.
            for (int i = 0; i < myPhiz.length(); ++i) {
                if (myPhiz.charAt(i) != '}') continue;
                params.addElement(myPhiz.substring(startAt, i));
                startAt = i + 1;
            }
            params.addElement(myPhiz.substring(startAt));
            for(int i=0;i<params.size()-1;++i){
                // Example: "{@a1}{@b2}" splits into "{@a1", "{@b2" and a final "", which yields
                // codes "a1" and "b2".
                myPhizCodes[i]=String.valueOf(params.elementAt(i)).substring(2);
            }
            // For this value the opponent list is not parsed, so oppPhizCodes keeps what it held
            // before.
            if(oppPhiz.equals("{@rb}")) return 1;
            params.removeAllElements();
            startAt = 0;
            for (int i = 0; i < oppPhiz.length(); ++i) {
                if (oppPhiz.charAt(i) != '}') continue;
                params.addElement(oppPhiz.substring(startAt, i));
                startAt = i + 1;
            }
            params.addElement(oppPhiz.substring(startAt));
            for(int i=0;i<params.size()-1;++i){
                oppPhizCodes[i]=String.valueOf(params.elementAt(i)).substring(2);
            }
            // Prints all five slots, including empty ones, to standard output.
            for(int i=0;i<oppPhizCodes.length;++i){
                System.out.println(oppPhizCodes[i]);
            }
            return 1;
        }
        if(data.startsWith("<*> tip:")){
			// Takes the text after the 8-character prefix "<*> tip:"; paintGame scrolls the queued
			// tips one at a time.
			phrases.addElement(data.substring(8,data.length()));
			return 1;
		}
        if (data.equals("<*>win")) {
			// Both gauges drop to zero, and drawResult shows the win image once all running
			// effects have finished.
			win=true;
            state = 8;
            myHp = 0;
            oppHp = 0;
            return 1;
        }
        // Uses endsWith, so any message ending in "<*>lose" counts as a loss.
        if (data.endsWith("<*>lose")) {
            win=false;
            state = 8;
            myHp = 0;
            oppHp = 0;
            return 1;
        }
		// Starts a new match. Every tile is replaced with a fresh one, and the attack slots, the
		// rematch prompt, the score text, the slide-in and the blink phase are all reset.
		if (data.startsWith("<*>1")) {
			for (int i = 0; i < 8; i++)
				for (int j = 0; j < 8; j++) tiles[i][j] = new Tile(tileImages, 16, 16);
			fillArray(skillTileX, -1);
			fillArray(skillTileY, -1);
			fillArray(attackReady, 500);
			askRematch = true;
			resultStep = 0;
			scoreText = null;
			boardShift = true;
			blinkPhase = 0;

            // An exact "<*>1" means there is no opponent, so the screen goes back to waiting. The
            // long form is "<*>1 DD name hp". For example, "<*>1 23 Bob 300" gives icon 2*9+3=21,
            // name "Bob" and maxHp 300, and starts the intro in state 0.
            if (data.length() == 4) {
				myHp = 0;
				oppHp = 0;
                state=100;
				this.playerNames[1] = null;
            } else{
                playerIcons[1] = Integer.parseInt(data.substring(5, 6)) * 9 +
                        Integer.parseInt(data.substring(6, 7));
                this.playerNames[1] = data.substring(8, data.lastIndexOf(' '));
                this.maxHp = Integer.parseInt(data.substring(data.lastIndexOf(' ') + 1));
                state = 0;
            }
            return 1;
		}
		if (data.startsWith("<*>score ")) {
			// This text replaces the default rematch question in drawResult.
			scoreText = data.substring(9);
			return 1;
        }
		if (data.equals("<*>x")) {
			// Detaches the screen from the host; the -1 makes processMessages stop at once.
			GameHost.activeGame = null;
			System.gc();
            return -1;
		}
        if (data.equals("<*>end")) {
            GameHost.send("end");
            return 1;
		}
        if (data.startsWith("<*>Q")) {
			// Asks whether to continue after the opponent has left.
			GameHost.dialog.show("<pmg(c:[exit2]结束|[\u001b等待])>对方退出,是否继续?");
			return 1;
		}

	    // Each skill sets iconScroll and activeSkill to start the name banner. Skills 1, 2, 4 and
	    // 7 are ignored in state 8: they fall through to return 0 and stay queued.
	    if (data.equals("<*>t 1")){
			if (state!=8) {
				if (timeStopEffect) {
					// A second time stop while one is running subtracts 50 from stopTicks, which
					// extends the remaining time by 50 frames.
					stopTicks-=50;
				} else timeStopEffect = true;
				iconScroll=true;activeSkill=0;
				return 1;
			}
		}else if (data.equals("<*>t 2")){
			if (state!=8) {
				for (int k = 0; k < freezeTimer.length; k++){
					// Freezes the cursor's whole column and whole row for 50 frames each;
					// tickTimers counts them down.
					freezeTimer[cursorX][k]=50;
					freezeTimer[k][cursorY]=50;
				}
				freezeEffect=true;	iconScroll=true;activeSkill=1;
				return 1;
			}
		} else if (data.equals("<*>t 3")) {
			// tickTimers turns this off again after 51 frames.
			reverseControls = true;
			iconScroll=true;activeSkill=2;
			return 1;
		}else if (data.equals("<*>t 4")) {
			if (state!=8) {
				iconScroll=true;activeSkill=3;
				// Sets off drawSlideOut. When it runs down, a new board is built and slid in, and
				// drawSlideIn then clears refreshBoard.
				refreshBoard = true;
				redrawScreen = true;
				return 1;
			}
		} else if (data.equals("<*>t 5")) {
			// flipBoard mirrors each column top to bottom on the next frame and then clears the
			// flag.
			gridFlip = true;
			iconScroll=true;activeSkill=4;
			redrawScreen = true;
			return 1;
		}else if (data.equals("<*>t 6")) {
			iconScroll=true;activeSkill=5;
			// Integer arithmetic, so 95 HP becomes 95*90/100 = 85.
			myHp=myHp*90/100;
			return 1;
		}else if (data.equals("<*>t 7")) {
			if (state!=8) {
				// Each further attack takes the next slot of the nine-element arrays, going round
				// to slot 0 after the last; slot 0 is used when none is running.
				if (attackEffect) {
					attackSlot = (attackSlot + 1) % attackReady.length;
					// drawAttacks counts this value down from 20, and the turtle images close in
					// on the cell recorded here.
					attackReady[attackSlot] = 20;
					attackX[attackSlot] = cursorX;
					attackY[attackSlot] = cursorY;
				} else {
					attackSlot = 0;
					attackReady[0] = 20;
					attackEffect = true;
					attackX[0] = cursorX;
					attackY[0] = cursorY;
				}
				iconScroll=true;activeSkill=6;
				return 1;
			}
		}else if (data.equals("<*>t 8")) {
			iconScroll=true;activeSkill=7;
			// scrambleBoard jitters the tiles and moves the cursor at random for the next ten
			// frames.
			shockMode=true;
			return 1;
		}else if (data.startsWith("<*>s ")) {
			// Same "s <hp>" form that dropCells sends for the local player.
			oppHp = Integer.parseInt(data.substring(5));
            return 1;
		}
        if (data.equals("con")) {
            // Confirms the rematch to the host and shows the waiting screen until the next "<*>1"
            // message.
            GameHost.send("con");
            state=100;
            return 1;
        }
        return 0;
    }

	/**
	 * Rebuilds the buffer only while redrawScreen is set, but always blits it. Slide-in takes
	 * priority over slide-out, and the plain board is drawn only outside the result state.
	 */
	private void drawBoard(Graphics graphics) {
        // Slide-in is checked before slide-out. A refresh therefore first finishes its slide-out,
        // which sets boardShift, and only then slides in.
        if (redrawScreen) {
            drawBackground(bufferGraphics);
			drawBorders(bufferGraphics);
            if (boardShift) {
                drawSlideIn(bufferGraphics);
            } else if (refreshBoard) {
                drawSlideOut(bufferGraphics);
            } else if(state!=8){
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						// Jitter from scrambleBoard is subtracted here, so the buffer shows shaken
						// tiles while shockMode runs.
						tiles[i][j].draw(bufferGraphics, tiles[i][j].currentIndex, 0,
							i * 16 + 40 - xoff[i][j],
							j * 16 + 40 - yoff[i][j]);
					}
				}
			} else if (visibleRows > 0){
                // Only the bottom visibleRows rows are drawn. Going from 8 to 7, for instance,
                // rows 1..7 are drawn.
                visibleRows--;
                for (int i = 0; i < 8; i++)
                    for (int j = 8-visibleRows; j < 8; j++) tiles[i][j].draw(bufferGraphics, tiles[i][j].currentIndex, 0, i * 16 + 40, j * 16 + 40);
            }
			// Later frames reuse the buffer until a move, drop, effect or animation sets
			// redrawScreen again.
			redrawScreen = false;
        }

		if (buffer != null) {
			graphics.setClip(0, 0, 208, 208);
			graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

	}

	public final void paintGame(Graphics g3) {

		switch(state){
			// The waiting screen draws straight to the screen without the buffer or the board.
			case 100: {
				drawBackground(g3);
				drawBorders(g3);
				drawGauges(g3);
				drawIntro(g3);
				drawWaiting(g3);
				}break;
			default: {
				g3.setClip(0, 0, 208, 208);
				// Logic advances once per paint, before drawing. drawBoard blits the buffer first,
				// and every later call draws over it.
				updateState();
				drawBoard(g3);
				drawGauges(g3);
				drawSkillBanner(g3);
				drawTiles(g3);
				drawGrid(g3);
				drawIntro(g3);
				drawClock(g3);
				drawCursor(g3);
				drawPenalty(g3);
				drawClearedText(g3);
				drawAttacks(g3);
				drawHelp(g3);
				drawResult(g3);
				}
		}
		if(phrases.size()!=0) {
			// Scrolls the tip 5 pixels left per frame until it is fully off the left edge, then
			// drops it. A 60-pixel tip stays on screen for about 54 frames.
			if (phraseX>-GameHost.font.stringWidth(phrases.elementAt(0).toString())){
				g3.setClip(0, 0, 208, 208);
				g3.setColor(0xFFFFFF);
				g3.fillRect(phraseX, 104-GameHost.fontHeight/2 , GameHost.font.stringWidth(phrases.elementAt(0).toString()), GameHost.fontHeight);
				g3.setColor(0X000000);
				g3.drawString(phrases.elementAt(0).toString(),phraseX, 104-GameHost.fontHeight/2, Graphics.TOP | Graphics.LEFT);
				phraseX-=5;
			}else {
				phraseX=208;
				phrases.removeElementAt(0);
			}
		}
	}

	private void drawWaiting(Graphics graphics) {
			// Shown only while no opponent has been named; the two lines are centred just above
			// and just below mid-screen.
			if (playerNames[1]==null) {
				message="请等待别的朋友加入游戏";
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(104-GameHost.font.stringWidth(message)/2,104-GameHost.fontHeight, GameHost.font.stringWidth(message), GameHost.fontHeight);
				graphics.setColor(0X000000);
				graphics.drawString(message,104-GameHost.font.stringWidth(message)/2,104-GameHost.fontHeight, Graphics.TOP | Graphics.LEFT);
				message="按左键小菜单可边打边聊";
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(104-GameHost.font.stringWidth(message)/2,104, GameHost.font.stringWidth(message), GameHost.fontHeight);
				graphics.setColor(0X000000);
				graphics.drawString(message,104-GameHost.font.stringWidth(message)/2,104, Graphics.TOP | Graphics.LEFT);
			}
	}

	private static void fillArray(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	private void loadImages() {
		for (int i = 0; i < 2; i++)
			if (heroImages[i] == null) heroImages[i] = GameHost.loadImage("a" + (i + 1));
		for (int i = 0; i < 2; i++)
			if (hpBars[i] == null) hpBars[i] = GameHost.loadImage("bar" + (i + 1));
		for (int i = 0; i < 4; i++)
			if (iconImages[i] == null) iconImages[i] = GameHost.loadImage("u" + (i + 1));
		for (int i = 0; i < 3; i++)
			if (helps[i] == null) helps[i] = GameHost.loadImage("help" + (i + 1));
		for (int i = 0; i < 3; i++)
			if (pageImages[i] == null) pageImages[i] = GameHost.loadImage("p" + (i + 1));
		if (tileImages == null) tileImages = GameHost.loadImage("food");
		if (centerImage == null) centerImage = GameHost.loadImage("bg4");
		if (numberImages[0] == null) numberImages[0] = GameHost.loadImage("numb");
		if (numberImages[1] == null) numberImages[1] = GameHost.loadImage("numr");
		if (freezeImage == null) freezeImage = GameHost.loadImage("bs");
		if (panelImage == null) panelImage = GameHost.loadImage("pan");
		if (versusImage == null) versusImage = GameHost.loadImage("vs");
		if (clockImage == null) clockImage = GameHost.loadImage("clock");
		if (skillImage == null) skillImage = GameHost.loadImage("dj");
		if (bwImage == null) bwImage = GameHost.loadImage("bw");
		if (ninjaTurtlesImage == null) ninjaTurtlesImage = GameHost.loadImage("tort");
		if (hpLine == null) hpLine = GameHost.loadImage("m");
		if (winSymbol == null) winSymbol = GameHost.loadImage("iwin");
		if (loseSymbol == null) loseSymbol = GameHost.loadImage("ilose");
		if (winImage == null) winImage = GameHost.loadImage("win");
		if (loseImage == null) loseImage = GameHost.loadImage("lose");
		if (tortoiseImage == null) tortoiseImage = GameHost.loadImage("s");
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8 && tiles[i][j] == null; j++) tiles[i][j] = new Tile(tileImages, 16, 16);
		// Sprites let drawCursor and drawAttacks draw the hero and turtle images mirrored or
		// rotated.
		if (hero1 == null) hero1 = new Sprite(heroImages[0]);
		if (hero2 == null) hero2 = new Sprite(heroImages[1]);
		if (turtle == null) turtle = new Sprite(ninjaTurtlesImage);
	}

	// fills the board with random tiles so that no three in a line match
	private void shuffle() {
		// Rows 0 and 1 and columns 0 and 1 are filled first, each checked only along its own line.
		// The interior is then checked in both directions. Cells (0,0), (1,0), (0,1) and (1,1)
		// keep whatever index they already had.
		for (int i = 2; i < 8; i++) {
			do {
				tiles[i][0].currentIndex = random(round);
			} while (tiles[i - 2][0].currentIndex == tiles[i - 1][0].currentIndex && tiles[i - 1][0].currentIndex == tiles[i][0].currentIndex);
		}
		for (int i = 2; i < 8; i++) {
			do {
				tiles[i][1].currentIndex = random(round);
			} while (tiles[i - 2][1].currentIndex == tiles[i - 1][1].currentIndex && tiles[i - 1][1].currentIndex == tiles[i][1].currentIndex);
		}
		for (int j = 2; j < 8; j++) {
			do {
				tiles[0][j].currentIndex = random(round);
			} while (tiles[0][j - 2].currentIndex == tiles[0][j - 1].currentIndex && tiles[0][j - 1].currentIndex == tiles[0][j].currentIndex);
		}
		for (int j = 2; j < 8; j++) {
			do {
				tiles[1][j].currentIndex = random(round);
			} while (tiles[1][j - 2].currentIndex == tiles[1][j - 1].currentIndex && tiles[1][j - 1].currentIndex == tiles[1][j].currentIndex);
		}
		for (int i = 2; i < 8; i++) {
			for (int j = 2; j < 8; j++) {
				boolean rowMatch;
				boolean colMatch;
				do {
					// With round at 3 or more, a value passing both checks always exists, since at
					// most two are ruled out. With fewer kinds the retry can have no valid choice.
					tiles[i][j].currentIndex = random(round);
					rowMatch = tiles[i][j - 2].currentIndex == tiles[i][j - 1].currentIndex && tiles[i][j - 1].currentIndex == tiles[i][j].currentIndex;
					colMatch = tiles[i - 2][j].currentIndex == tiles[i - 1][j].currentIndex && tiles[i - 1][j].currentIndex == tiles[i][j].currentIndex;
				} while (rowMatch || colMatch);
			}
		}
	}

	private boolean hasMatches() {
		// Every run of three is tested at its last cell. Rows 0 and 1 are checked along x, columns
		// 0 and 1 along y, and the last loop covers both directions for cells with both indices at
		// least 2, so no run is missed.
		for (int i = 2; i < 8; i++) {
			for (int j = 0; j < 2; j++) {
				if (tiles[i - 2][j].currentIndex == tiles[i - 1][j].currentIndex && tiles[i - 1][j].currentIndex == tiles[i][j].currentIndex) {
					return true;
				}
			}
		}
		for (int i = 2; i < 8; i++) {
			for (int j = 0; j < 2; j++) {
				if (tiles[j][i - 2].currentIndex == tiles[j][i - 1].currentIndex && tiles[j][i - 1].currentIndex == tiles[j][i].currentIndex) {
					return true;
				}
			}
		}
		for (int i = 2; i < 8; i++) {
			for (int j = 2; j < 8; j++) {
				boolean rowMatch = tiles[i][j - 2].currentIndex == tiles[i][j - 1].currentIndex && tiles[i][j - 1].currentIndex == tiles[i][j].currentIndex;
				boolean colMatch = tiles[i - 2][j].currentIndex == tiles[i - 1][j].currentIndex && tiles[i - 1][j].currentIndex == tiles[i][j].currentIndex;
				if (rowMatch || colMatch) {
					return true;
				}
			}
		}
		return false;
	}

    private void updateState() {

        switch (state) {
           case 2:
			   // A fresh turn resets the combo and shows the cursor again; drawTiles hides it
			   // while tiles blink.
			   turnCount = 1;
			   comboLevel=0;
			   cursorVisible=true;
				break;
			case 4:
				// A swap that made no match is left in place. The penalty shows for four frames,
				// and then HP drops by the index of the tile now under the cursor plus one, never
				// going below 0.
				if (!hasMatches()) {
					redrawScreen=true;
					showPenalty = true;
					swapTimer += 3;

					if (swapTimer > 10) {
						swapTimer = 0;
						showPenalty = false;
						myHp-=tiles[cursorX][cursorY].currentIndex+1;
						if(myHp<0)myHp=0;
						state=2;
					}
				} else {
					// Marks every tile in a run as dying. After four frames the combo rises,
					// capped at 16, and state 5 takes over.
					markTiles(tiles);
					swapTimer += 1;

					if (swapTimer > 3) {
						if (comboLevel<16) comboLevel++;
						swapTimer = 0;
						state = 5;
					}
				}
				break;
            case 5:
                // States 4 and 5 alternate while dying tiles still blink. When a tile vanishes,
                // drawTiles sets state 4, and the next state 5 finds removed tiles and calls
                // dropCells. Once the board is full, any new run loops back to 4; otherwise play
                // returns to 2.
                if (!isBoardSettled()) {
                    dropCells(tiles);
                } else {
                    if (!hasMatches()) {
                        redrawScreen = true;
                        state = 2;
                    } else {
                        state = 4;
                    }
                }
                break;
        }

	        // These three effects run every frame in every state except 100, whatever step the
	        // board is in.
	        tickTimers();

			flipBoard(tiles);

			scrambleBoard(xoff,yoff);
	}

	private void tickTimers() {
		// Time stop lasts until stopTicks passes 50. It then marks the tile under the cursor as
		// present again.
		if (timeStopEffect) {
			stopTicks++;
			if (stopTicks>50){
				tiles[cursorX][cursorY].present = true;
				stopTicks = 0;
				timeStopEffect = false;
			}
		}
		if (freezeEffect) {
			// The flag stays set only while some cell still counts down, and each call lowers
			// every nonzero cell by one.
			freezeEffect=false;
			for (int i = 0; i < freezeTimer.length; i++){
				for (int j = 0; j < freezeTimer.length; j++){
					if (freezeTimer[i][j]>0) {
						freezeEffect = true;
						freezeTimer[i][j]--;
					}
				}
			}
		}
		if (reverseControls) {
			reverseTicks++;
			if (reverseTicks > 50) {
				reverseTicks = 0;
				reverseControls = false;
			}
		}
	}

	private void drawClock(Graphics g3) {
		if (timeStopEffect) {
			// Cycles through four 16-pixel frames of clockImage over the cursor cell.
			clockFrame = (clockFrame + 1) % 4 ;
			g3.drawImage(centerImage, cursorX * centerImage.getWidth()+40, cursorY * centerImage.getHeight()+40, Graphics.TOP | Graphics.LEFT);
			drawClipped(g3, clockImage, 40+cursorX * 16, cursorY * 16+40, 16, 16, clockFrame * 16, 0);
		}
	}

	/**
	 * Shows one sW×sH window of a strip image. The image is placed so that its point (skipX,
	 * skipY) lands on (sX, sY). For example, skipX = 8*3 shows the fourth 8-pixel icon. The
	 * full-screen clip is restored afterwards.
	 */
	private static void drawClipped(Graphics g3, Image image, int sX, int sY, int sW,
								 int sH, int skipX, int skipY) {
		g3.setClip(sX, sY, sW, sH);
		g3.drawImage(image, sX - skipX, sY - skipY, 0);
		g3.setClip(0, 0, 208, 208);
	}

	/**
	 * Returns -1000 for every key it takes. Under time stop, or on a frozen cell in states 2 and
	 * 3, it returns the key code and changes nothing.
	 */
	public final int handleKey(int keyCode) {

		// left soft key opens the in-game menu
		if (keyCode==-6) {
			GameHost.dialog.show(GameHost.getText("gameS1"), true);
			return -1000;
	    }
		int keyAction=GameHost.canvas.getGameAction(keyCode);
        // Keys are swapped before the state switch, so reversed controls affect both cursor moves
        // and tile swaps.
        if (reverseControls) {
            if(keyAction == Canvas.DOWN) keyAction=Canvas.UP;
            else if(keyAction == Canvas.UP) keyAction=Canvas.DOWN;
            else if(keyAction == Canvas.RIGHT) keyAction=Canvas.LEFT;
            else if(keyAction == Canvas.LEFT) keyAction=Canvas.RIGHT;
        }
        switch (state) {
            case 2: {
                if (keyAction == Canvas.DOWN) {
					if ( timeStopEffect)
						return keyCode;
					if (cursorY < 7) cursorY++; else cursorY = 0;

					return -1000;
				} else if (keyAction == Canvas.UP) {

					if ( timeStopEffect)
						return keyCode;
					if (cursorY > 0) cursorY--; else cursorY = 7;
					return -1000;
				} else if (keyAction == Canvas.LEFT) {
					if ( timeStopEffect)
						return keyCode;
					if (cursorX > 0) cursorX--; else cursorX = 7;
					return -1000;
				} else if (keyAction == Canvas.RIGHT) {

					if ( timeStopEffect)
						return keyCode;
					if (cursorX < 7) cursorX++; else cursorX = 0;
					return -1000;
				} else if (keyCode == Canvas.KEY_NUM5||keyAction == Canvas.FIRE) {

					if ( timeStopEffect)
						return keyCode;
                    // A frozen cell cannot be selected, so state 3 is never entered on it.
                    if (freezeTimer[cursorX][cursorY]!=0) return keyCode;

					state=3;
                    return -1000;
				}
				break;
            }
			case 3:
                if (freezeTimer[cursorX][cursorY]!=0) return keyCode;
				if (keyAction == Canvas.UP) {
					// Directions for moveTile are 0 right, 1 down, 2 left and 3 up. The cursor
					// follows the moved tile, wrapping at the edges just as the swap does, and
					// state 4 then checks for a match.
					moveTile(tiles,cursorX,cursorY,3);

					if (cursorY > 0) cursorY--; else cursorY = 7;
					state=4;
					return -1000;
				} else if (keyAction == Canvas.DOWN) {
					moveTile(tiles,cursorX,cursorY,1);
					if (cursorY < 7) cursorY++; else cursorY = 0;
					state=4;
					return -1000;
				} else if (keyAction == Canvas.LEFT) {
					moveTile(tiles,cursorX,cursorY,2);
					if (cursorX > 0) cursorX--; else cursorX = 7;
					state=4;
					return -1000;
				} else if (keyAction == Canvas.RIGHT) {
					moveTile(tiles,cursorX,cursorY,0);
					if (cursorX < 7) cursorX++; else cursorX = 0;
					state=4;
					return -1000;
				} else if (keyCode==-6 || keyCode==Canvas.KEY_NUM5 || keyAction==Canvas.FIRE) {
					// Fire or 5 cancels the selection and returns to the free cursor.
					state=2;
					return -1000;
				}
				break;
			case 7:
				// Any key turns the help page; drawHelp returns to play after the third.
				helpIndex++;
				break;

			}


		return -1000;
	}


	/**
	 * The message is split on spaces and token 0 is skipped. Token 1 is the icon, with its first
	 * digit taken times 9 plus the remaining digits. Tokens 2 to 6 are the name, maxHp, myHp,
	 * oppHp and round. For example, "x 12 Ann 300 300 300 5" gives icon 11. round later bounds the
	 * tile indices drawn by random(round).
	 */
	public final void parseState(String data) {
        Vector params = new Vector();
        int startAt = 0;
        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) != ' ') continue;
            params.addElement(data.substring(startAt, i));
            startAt = i + 1;
        }
        params.addElement(data.substring(startAt));
        playerIcons[0] = Integer.parseInt(String.valueOf(params.elementAt(1)).substring(0, 1)) * 9 +
                Integer.parseInt(String.valueOf(params.elementAt(1)).substring(1));
        playerNames[0] = String.valueOf(params.elementAt(2));
        maxHp = Integer.parseInt(String.valueOf(params.elementAt(3)));
        myHp = Integer.parseInt(String.valueOf(params.elementAt(4)));
        oppHp = Integer.parseInt(String.valueOf(params.elementAt(5)));
        round = Integer.parseInt(String.valueOf(params.elementAt(6)));
    }

	// moves removed tiles to the top of their column and refills them
    private void dropCells(Tile[][] grid) {
        int n = grid.length;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (!grid[i][j].present) {
                    // The removed tile moves up one swap at a time, and the present/removed flags
                    // travel with the swapped tiles, until it reaches row 0, where it is replaced.
                    while (j > 0) {
                        if (grid[i][j - 1].present) {
                            moveTile(tiles, i, j, 3);
                            grid[i][j].present = true;
                            grid[i][j - 1].present = false;
                            j--;
                        }
                    }
                    // Each refilled cell heals comboLevel/2 HP, capped at maxHp. At comboLevel 3,
                    // clearing three tiles heals 1 each, 3 in all.
                    myHp+=comboLevel/2;
                    if(myHp>=this.maxHp) myHp=this.maxHp;
                    grid[i][j] = new Tile(tileImages, 16, 16);
                    // A 10% chance makes the new tile a bonus with type 1..8, which maps to
                    // skillNames[type-1].
                    if(chance(10)) {
                        grid[i][j].isBonusTile = true;
                        grid[i][j].bonusType = random(8) + 1;
                    }
                    grid[i][j].currentIndex = random( round);
                }
            }
        }
	    redrawScreen=true;
		this.turnCount++;
		// Reports the new HP to the host after every drop pass.
		GameHost.send("s "+myHp);
    }

    private boolean isBoardSettled() {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                if (!tiles[i][j].present) {
                    redrawScreen = false;
                    return false;
                }
        return true;
    }

    /**
     * Scans in the same three parts as hasMatches. A tile in two crossing runs is simply marked
     * twice, and drawTiles then animates every dying tile.
     */
    private void markTiles(Tile[][] grid) {
        for (int i = 2; i < 8; i++) {
            for (int j = 0; j < 2; j++) {
                if ((grid[i - 2][j].currentIndex == grid[i - 1][j].currentIndex) && (grid[i - 1][j].currentIndex == grid[i][j].currentIndex)) {
                    grid[i - 2][j].isDying = true;
                    grid[i - 1][j].isDying = true;
                    grid[i][j].isDying = true;
                }
            }
        }
        for (int j = 2; j < 8; j++) {
            for (int i = 0; i < 2; i++) {
                if ((grid[i][j - 2].currentIndex == grid[i][j - 1].currentIndex) && (grid[i][j - 1].currentIndex == grid[i][j].currentIndex)) {
                    grid[i][j - 2].isDying = true;
                    grid[i][j - 1].isDying = true;
                    grid[i][j].isDying = true;
                }
            }
        }
        for (int i = 2; i < 8; i++) {
            for (int j = 2; j < 8; j++) {
                if ((grid[i][j - 2].currentIndex == grid[i][j - 1].currentIndex) && (grid[i][j - 1].currentIndex == grid[i][j].currentIndex)) {
                    grid[i][j - 2].isDying = true;
                    grid[i][j - 1].isDying = true;
                    grid[i][j].isDying = true;
                }
                if ((grid[i - 2][j].currentIndex == grid[i - 1][j].currentIndex) && (grid[i - 1][j].currentIndex == grid[i][j].currentIndex)) {
                    grid[i - 2][j].isDying = true;
                    grid[i - 1][j].isDying = true;
                    grid[i][j].isDying = true;
                }
            }
        }
    }

    private int random(int i){
        // The unsigned shift drops the sign bit, giving 0..2^31-1. The bound applies only for i >
        // 0, so random(0) returns that full range.
        int g=random.nextInt()>>>1;
		if(i>0)g%=i;
        return g;
    }


	private boolean chance(int i){
        // True with a probability of i percent, since random(100) is uniform over 0..99.
        return random(100)<i;
    }

	/**
	 * Swaps whole Tile objects, flags included, with the neighbour in the given direction. At an
	 * edge it wraps: direction 0 at x=7 swaps with x=0. It assumes a square grid.
	 */
	private void moveTile(Tile[][] grid, int x, int y, int direction) {
		int maxX = grid.length ;
		int maxY = grid.length ;
		Tile swap;
		if (direction == 0 ){
			if(x<maxX-1){
				swap = grid[x][y];
				grid[x][y] = grid[x+1][y];
				grid[x+1][y] = swap;
				redrawScreen=true;
			} else if (x == maxX-1){
				swap = grid[x][y];
				grid[x][y] = grid[0][y];
				grid[0][y] = swap;
				redrawScreen=true;
			}
		}else if (direction == 1){
			if(y<maxY-1){
				swap = grid[x][y];
				grid[x][y] = grid[x][y+1];
				grid[x][y+1] = swap;
				redrawScreen=true;
			} else if (y == maxY-1){
				swap = grid[x][y];
				grid[x][y] = grid[x][0];
				grid[x][0] = swap;
				redrawScreen=true;
			}
		}else if(direction == 2){
			if(x>0){
				swap = grid[x][y];
				grid[x][y] = grid[x-1][y];
				grid[x-1][y] = swap;
				redrawScreen=true;
			} else if (x == 0){
				swap = grid[x][y];
				grid[x][y] = grid[maxX-1][y];
				grid[maxX-1][y] = swap;
				redrawScreen=true;
			}
		}else{
			if(y>0){
				swap = grid[x][y];
				grid[x][y] = grid[x][y-1];
				grid[x][y-1] = swap;
				redrawScreen=true;
			} else if (y == 0){
				swap = grid[x][y];
				grid[x][y] = grid[x][maxY-1];
				grid[x][maxY-1] = swap;
				redrawScreen=true;
			}
		}
	}

	/**
	 * Swaps row j with row 7-j in each column for j 0..3, so each column is reversed top to bottom
	 * once.
	 */
	private void flipBoard(Tile[][] grid){
		if (gridFlip){
			redrawScreen=true;
			Tile swap;
			for (int i=0;i<grid.length;i++)
				for (int j=0;j<grid.length/2;j++){
					swap=grid[i][j];
					grid[i][j]=grid[i][grid.length-j-1];
					grid[i][grid.length-j-1]=swap;
				}
			gridFlip=false;
		}
	}

	private void scrambleBoard(int[][] offsetX,int[][] offsetY) {
		if (shockMode) {
			redrawScreen = true;

			// Jitter runs for ten frames. On the eleventh call every offset returns to 0 and the
			// effect ends.
			scrambleTicks++;
			if (scrambleTicks >10) {
				scrambleTicks=0;
				for (int i = 0; i < offsetX.length; i++)
					for (int j = 0; j < offsetX.length; j++) {
						offsetX[i][j] = 0;
						offsetY[i][j] = 0;
					}
				shockMode = false;
				return;
			}

			for (int i = 0; i < offsetX.length; i++)
				for (int j = 0; j < offsetX.length; j++) {
					// The remainder keeps the sign of nextInt, so each offset falls in -4..4. The
					// cursor also jumps to a random cell every frame.
					offsetX[i][j] = random.nextInt() % 5;
					offsetY[i][j] = random.nextInt() % 5;
				}
			cursorX = random(8);
			cursorY = random( 8 );
		}
	}

private void resetBoard(){
	// New tiles are made before shuffle, which then assigns their indices.
	for (int i = 0; i < 8; i++)
		for (int j = 0; j < 8; j++) {
			tiles[i][j] = new Tile(tileImages, 16, 16);
		}
	shuffle();
}

private void drawIntro(Graphics g){

	// Phase 0 slides icons and names in from opposite sides at 5 pixels per frame. At slideStep
	// 149 (30 frames) the thread pauses for one second and phase 1 begins.
	if (state==0){

		drawBackground(g);
		drawBorders(g);

		drawGrid(g);


		g.setColor(0,0,0);
		slideStep+=5;

		GameHost.drawNumber(g,slideStep,
				(208-versusImage.getHeight())/2-16-10,
				playerIcons[0]);
		g.drawString(playerNames[0],slideStep-Font.getDefaultFont().stringWidth(playerNames[0]),
				(208-versusImage.getHeight())/2-16-10, Graphics.TOP | Graphics.LEFT);

		GameHost.drawNumber(g,208-slideStep,
				(208+versusImage.getHeight())/2+10,
				playerIcons[1]);
		g.drawString(playerNames[1],208-slideStep+16,
				(208+versusImage.getHeight())/2+10, Graphics.TOP | Graphics.LEFT);

		g.drawImage(versusImage,
				(208-versusImage.getWidth())/2,
				(208-versusImage.getHeight())/2 ,
				Graphics.TOP | Graphics.LEFT);
		drawNames(g,slideStep,
				(208-versusImage.getHeight())/2-16-10,
				(208+versusImage.getHeight())/2+10);


		if (slideStep>=104+45){
			try { Thread.sleep(1000); }
			catch(Exception e){}

			state=1;
			slideStep=0;
		}
	} else if (state==1){

		drawBackground(g);
		drawBorders(g);

		drawGrid(g);

		// Phase 1 moves the icons 10 pixels per frame while the versus image slides down. At 104
		// (11 frames) the board is shuffled and play starts in state 2.
		slideStep+=10;

		GameHost.drawNumber(g,104-slideStep+20,
				(208-versusImage.getHeight())/2-10+slideStep-10,
				playerIcons[0]);

		GameHost.drawNumber(g,104+slideStep-20,
				(208+versusImage.getHeight())/2+slideStep-2,
				playerIcons[1]);

		g.drawImage(versusImage,
				(208-versusImage.getWidth())/2,
				(208-versusImage.getHeight())/2+slideStep ,
				Graphics.TOP | Graphics.LEFT);

			if (slideStep>=104){
				state=2;

				shuffle();
				redrawScreen=true;
				slideStep=0;
            }

		} else {
			// In every other state the two player icons sit in the bottom corners; the waiting
			// screen also reaches this branch.
			if(playerNames[0]!=null)
				GameHost.drawNumber(g, 0, 208-16, playerIcons[0]);
			if(playerNames[1]!=null)
				GameHost.drawNumber(g, 208-16, 208-16, playerIcons[1]);
		}

	}

	/**
	 * visibleRows counts down. At zero a new board is made, and boardShift starts the slide-in
	 * that reveals it.
	 */
	private void drawSlideOut(Graphics g3) {
		if (visibleRows>0) {
			visibleRows--;
		} else {
			state = 2;
			resetBoard();
			boardShift = true;
		}
		for (int i = 0; i < 8; i++) {
			// Only the bottom visibleRows rows stay visible, so the board empties from the top row
			// down.
			for (int j = 8 - visibleRows; j < 8; j++) {
				tiles[i][j].draw(g3, tiles[i][j].currentIndex, 0, i * 16 + 40, j * 16 + 40);
			}
		}
	}

	private void drawSlideIn(Graphics g3) {
		// Reveals one more column per frame from the left. The frame after all eight are shown
		// ends both the slide-in and any pending refresh.
		if (visibleRows < 8) {
			visibleRows++;
		} else {
			boardShift = false;
			if(refreshBoard)refreshBoard=false;
		}
		for (int i = 0; i < visibleRows; i++) {
			for (int j = 0; j < 8; j++) {
				tiles[i][j].draw(g3, tiles[i][j].currentIndex, 0, i * 16 + 40, j * 16 + 40);
			}
		}
	}
	private static void drawGrid(Graphics g){
		// Nine lines each way, 16 pixels apart, outline the 8×8 cells from pixel 40 to 168.
		g.setColor(128,0,0);
		for(int i=0;i<9;i++){
			g.drawLine(40,40+i*16,168,40+i*16);
			g.drawLine(40+i*16,40,40+i*16,168);
		}
	}

private void drawTiles(Graphics g){
	// blinkPhase cycles 0, 1, 2 and shakes dying tiles by one pixel. A tile's blinkCycles grows
	// once per cycle, so a dying tile vanishes after two cycles, six frames.
	blinkPhase=(blinkPhase+1)%3;
	// Nothing is drawn in the intro and result states. During a slide, tiles come only from the
	// buffer, so this just asks for a rebuild.
	if (state!=8&&state!=0&&state!=1){
		if (boardShift) {
			redrawScreen=true;
			return;
		}
		if (refreshBoard) {
			redrawScreen=true;
			return;
		}

		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				// The frozen tile is drawn again over the ice image.
				if (freezeTimer[i][j]!=0) {
					g.drawImage(freezeImage,i * 16+40, j * 16+40, Graphics.TOP | Graphics.LEFT);
					tiles[i][j].draw(g, tiles[i][j].currentIndex,0, i * 16 + 40 - xoff[i][j],j * 16 + 40 - yoff[i][j]);
				}
				if (tiles[i][j].present) {
					if (tiles[i][j].isDying) {
						g.setColor(255,255,255);
						g.fillRect(i * 16+40,j * 16+40,16,16);
						// The cursor stays hidden until state 2 shows it again.
						cursorVisible =false;

						if(blinkPhase ==0)      {
							tiles[i][j].draw(g, tiles[i][j].currentIndex,0,
								i * 16+ 40 - xoff[i][j]-1,
								j * 16+ 40 - yoff[i][j]-1);
						}else if(blinkPhase ==1){
							tiles[i][j].draw(g, tiles[i][j].currentIndex,0,
								i * 16+ 40 - xoff[i][j]+1,
								j * 16+ 40 - yoff[i][j]-1);
						}else{
							tiles[i][j].draw(g, tiles[i][j].currentIndex,0,
								i * 16+ 40 - xoff[i][j]+1,
								j * 16+ 40 - yoff[i][j]+1);
							tiles[i][j].blinkCycles++;
						}

						// Once blinking ends the tile is removed, and state 4 runs again so the
						// cleared cells are seen and dropped.
						if(tiles[i][j].blinkCycles>=2){
							tiles[i][j].present =false;
							tiles[i][j].isDying =false;
							tiles[i][j].blinkCycles=0;
							state=4;
						}
	            	}
					if (tiles[i][j].isBonusTile) {
						// Bonus tiles carry their 8×8 skill icon in the top-left corner.
						drawClipped(g, skillImage,i * 16+40, j * 16+40,8,8,8*(tiles[i][j].bonusType-1),0);
					}
				}else{
					g.setColor(255,255,255);
					g.fillRect(i * 16+40,j * 16+40,16,16);

					// A removed bonus tile starts its fly-out animation and sends "t <type>" to
					// the host; isBonusTile is cleared so the message is sent only once.
					if (tiles[i][j].isBonusTile) {
						clearedBonusType[i][j]=tiles[i][j].bonusType;
						clearedBonusX[i][j]=i * 16+40;
						clearedBonusY[i][j]=j * 16+40;
						tiles[i][j].isBonusTile =false;

						GameHost.send("t "+clearedBonusType[i][j]);
					}

					if(state==4){
						// Shows the combo heal value over each cleared cell while the match check
						// runs.
						GameHost.drawText(g,i * 16+40+2,j * 16+40+3,"+"+(comboLevel/2+1),1);
					}
				}
			}
		}
	}
}

private void drawBackground(Graphics g3){
	// bg0 is loaded on first use instead of in loadImages.
	if (bkImages==null)
		bkImages= GameHost.loadImage("bg0");

	// One image covers both edges, and the middle image is centred.
	g3.drawImage(bkImages,0,0,Graphics.TOP | Graphics.LEFT);
	g3.drawImage(bkImages,208,0,Graphics.TOP | Graphics.RIGHT);
	g3.drawImage(centerImage,104,104,Graphics.HCENTER | Graphics.VCENTER);
}

private void drawPenalty(Graphics g3) {
	if (showPenalty) {
		// Rises one pixel per swapTimer step and shows the same amount that updateState takes off
		// myHp.
		GameHost.drawText(g3, cursorX * 16+40 + 1, cursorY * 16+40 + 3-swapTimer-4, "-" + (tiles[cursorX][cursorY].currentIndex+1), 2);
	}
}


	private void drawSkillBanner(Graphics g3) {
		if (iconScroll) {
			iconX-=10;
			// The name first rises 5 pixels per frame into the panel, then scrolls left 5 pixels
			// per frame. The banner ends once scrollX exceeds the panel width minus the text
			// width.
			if (scrollY<panelImage.getHeight()-5) {
				scrollY += 5;
			}else{
				scrollX += 5;
			}
			if (panelImage.getWidth()-scrollX-Font.getDefaultFont().stringWidth(skillNames[activeSkill])<0) {
				scrollX=0;
				scrollY=0;

				iconScroll = false;
				iconX=(208+panelImage.getWidth())/2-skillImage.getWidth()/9+8;
				return;
			}


			g3.setColor(128, 0, 0);
			g3.setClip(0,0,208,208);
			g3.drawString(skillNames[activeSkill],
					(208+panelImage.getWidth())/2-Font.getDefaultFont().stringWidth(skillNames[activeSkill])-scrollX,
					208-scrollY+2 ,
					Graphics.TOP | Graphics.LEFT);

			// The icon is drawn only while it is right of the panel's left edge.
			if (iconX>(208-panelImage.getWidth())/2) {

				drawClipped(g3, skillImage, iconX , 208-20, 8, 8, 8 * activeSkill, 0);
			}

		}
	}

private void drawClearedText(Graphics g3) {

	int shown=0;
	boolean idle=true;

	for (int i = 0; i < 8; i++) {
		for (int j = 0; j < 8; j++) {
			// Each flying icon moves down 15 pixels per frame until y reaches 178, then right 20
			// pixels per frame up to the panel's right edge, where its entry is cleared. The break
			// leaves only the inner loop.
			if (clearedBonusType[i][j]!=0) {
				 textOffset+=5;
				// textOffset is shared by all entries, grows by 5 per entry per frame and is
				// capped so the name ends inside the panel.
				if (textOffset >panelImage.getWidth()-Font.getDefaultFont().stringWidth(skillNames[clearedBonusType[i][j]-1]))
					textOffset =panelImage.getWidth()-Font.getDefaultFont().stringWidth(skillNames[clearedBonusType[i][j]-1]);
				if (clearedBonusY[i][j]<178) {
					clearedBonusY[i][j] =clearedBonusY[i][j]+15;
				}else {
					if (clearedBonusX[i][j]<(208+panelImage.getWidth())/2&& clearedBonusY[i][j]>=178) {
						clearedBonusX[i][j] =clearedBonusX[i][j]+20;
					}else{
						clearedBonusType[i][j]=0;
						 textOffset =0;
						break;
					}
				}

				drawClipped(g3, skillImage, clearedBonusX[i][j], clearedBonusY[i][j], 8, 8, 8 * (clearedBonusType[i][j]-1), 0);

				// When several icons are in flight, the name shown is the last one in scan order.
				shown=clearedBonusType[i][j]-1;
			}
		}
	}
	for (int i = 0; i < 8; i++) {
		for (int j = 0; j < 8; j++) {
			if (clearedBonusType[i][j]!=0) {
				idle=false;
				break;
			}
		}
	}
	if (!idle) {
		g3.setColor(128, 0, 0);
		g3.drawString(skillNames[shown],
		(208-panelImage.getWidth())/2 + textOffset,
				190,
				Graphics.TOP | Graphics.LEFT);
	}
}

private void drawHelp(Graphics graphics) {
	if (state==7) {
		if (helpIndex<3) {

			// Tiles the middle page image down the dialog and draws the chosen help picture
			// centred on top. The prompt blinks on odd frames.
			for (int i=0;i<116/pageImages[1].getHeight();i++){
				graphics.drawImage(pageImages[1], (208-pageImages[1].getWidth())/2,i*pageImages[1].getHeight() + (208-pageImages[0].getWidth())/2 , Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(pageImages[0], (208-pageImages[0].getWidth())/2, (208-pageImages[0].getWidth())/2-2 , Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(helps[helpIndex], (208-helps[helpIndex].getWidth())/2, (208-helps[helpIndex].getHeight())/2 , Graphics.TOP | Graphics.LEFT);

			graphics.setColor(255,0,0);
			if (GameHost.frame%2==1)
				graphics.drawString("按键继续", (208-Font.getDefaultFont().stringWidth("按键继续"))/2,
					140, Graphics.TOP | Graphics.LEFT);
		} else {

			// After the third page, help closes and play resumes in state 2.
			helpIndex = 0;

			state=2;
		}
	}
}

	private void drawCursor(Graphics g3) {
		if (!cursorVisible) return;
		if (state==8||state==0||state==1) return;
		// While a tile is selected, hero images animate on a three-frame cycle beside the cursor
		// cell, each shown once directly and once as a transformed sprite inside a 9×8 clip.
		if (state==3||(state==6&&subPhase==3)){
			drawClipped(g3, heroImages[0], 40+cursorX * 16- heroImages[0].getWidth()/3+3     ,cursorY * 16+40+heroImages[0].getHeight()/2  , 9, 8, GameHost.frame%3 * 9, 0);
			drawClipped(g3, heroImages[1], 40+cursorX * 16+3                        ,cursorY * 16+40- heroImages[1].getWidth()/3+5, 9, 8, GameHost.frame%3 * 8, 0);

		 	g3.setClip(40+cursorX * 16- heroImages[0].getWidth()/3+12+8,cursorY * 16+40+heroImages[0].getHeight()/2  , 9, 8);
			drawSprite(g3,hero1,40+cursorX * 16- heroImages[0].getWidth()/3-(2-GameHost.frame%3) * 9+12+8+heroImages[0].getWidth()     ,cursorY * 16+40+heroImages[0].getHeight()/2,0);
			g3.setClip(40+cursorX * 16+3     ,cursorY * 16+40- heroImages[1].getWidth()/3+5+12, 9, 8);
			drawSprite(g3,hero2,40+cursorX * 16+3-(2-GameHost.frame%3) * 8+ heroImages[1].getWidth()    ,cursorY * 16+40- heroImages[1].getWidth()/3+5+12+heroImages[1].getHeight(),2);
			g3.setClip(0,0,208,208);
			return ;
		}
		// The cursor is a 20×20 frame of tortoiseImage that alternates on even and odd frames:
		// offsets 0 and 60 normally, 80 and 140 while controls are reversed.
		if(GameHost.frame % 2 == 0) {
		    if (reverseControls) {
				drawClipped(g3, tortoiseImage, 40 + cursorX * 16 - 1
                    , cursorY * 16 + 40 - 1, 20, 20, 80, 0);
			}else{
                drawClipped(g3, tortoiseImage, 40 + cursorX * 16 - 1
                    , cursorY * 16 + 40 - 1, 20, 20, 0, 0);
			}

        }else {
            if (reverseControls) {
					drawClipped(g3, tortoiseImage, 40 + cursorX * 16 - 1
                    , cursorY * 16 + 40 - 1, 20, 20, 140, 0);
				}else{
					drawClipped(g3, tortoiseImage, 40 + cursorX * 16 - 1
                        , cursorY * 16 + 40 - 1, 20, 20, 60, 0);
				}
        }
	}

	private static void drawSprite(Graphics g2,Sprite sprite ,int x, int y, int transform) {
		// Maps codes 0..5 to Sprite transforms. Any other code keeps the transform the sprite
		// already had, since it is stored on the Sprite.
		if (transform==0)
			sprite.setTransform(Sprite.TRANS_MIRROR);
		else if (transform==1)
			sprite.setTransform(Sprite.TRANS_MIRROR_ROT270);
		else if (transform==2)
			sprite.setTransform(Sprite.TRANS_ROT180);
		else if (transform==3)
			sprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
		else if (transform==4)
			sprite.setTransform(Sprite.TRANS_ROT270);
		else if (transform==5)
			sprite.setTransform(Sprite.TRANS_ROT90);
		sprite.setRefPixelPosition(x,  y);
		sprite.paint(g2);
	}

	private void drawAttacks(Graphics g3) {
		if(attackEffect) {
			// The flag is set again only if some slot is still active, so the effect ends once
			// every slot is back at 500.
			attackEffect=false;
			for (int k = 0; k < attackReady.length; k++) {
				if (attackReady[k] ==500) {
					continue;
				}
				attackEffect=true;
				// Four turtle images sit attackReady*4 pixels diagonally from the cell and move in
				// one step per frame. At 20 they are 80 pixels out; they meet at 0 and pass
				// through to -20.
				attackReady[k]--;
				if(attackReady[k]<-20)attackReady[k]=500;
				drawClipped(g3, ninjaTurtlesImage, 40+attackX[k]*16+ attackReady[k]*4, 40+attackY[k]*16+ attackReady[k]*4, 17, 17, GameHost.frame%3*17, 0);
				g3.setClip(40+attackX[k]*16+ attackReady[k]*4, 40+attackY[k]*16- attackReady[k]*4, 17,17);
				drawSprite(g3,turtle, 40+attackX[k]*16+ attackReady[k]*4, 40+attackY[k]*16- attackReady[k]*4+ ninjaTurtlesImage.getHeight()-1 +GameHost.frame%3 *17,4);
				g3.setClip(40+attackX[k]*16- attackReady[k]*4, 40+attackY[k]*16-  attackReady[k]*4 , 17,17);
				drawSprite(g3,turtle,40+attackX[k]*16- attackReady[k]*4-GameHost.frame%3 *17+ ninjaTurtlesImage.getWidth(), 40+attackY[k]*16- attackReady[k]*4+ ninjaTurtlesImage.getHeight(),2);
				g3.setClip(40+attackX[k]*16- attackReady[k]*4, 40+attackY[k]*16+  attackReady[k]*4 , 17,17);
				drawSprite(g3,turtle,40+attackX[k]*16- attackReady[k]*4+ ninjaTurtlesImage.getHeight(), 40+attackY[k]*16+ attackReady[k]*4-GameHost.frame%3 *17,5);
				g3.setClip(0,0,208,208);
			}
		}
	}


	private void drawBorders(Graphics g3) {
		// Draws eighteen bar segments down each side from y=32, end caps at top and bottom, and
		// the skill panel centred at the bottom.
		for (int i=0;i<18;i++){
			g3.drawImage(hpBars[1],4, i*hpBars[1].getHeight()+32, Graphics.TOP | Graphics.LEFT);
			g3.drawImage(hpBars[1],208-12, i*hpBars[1].getHeight()+32, Graphics.TOP | Graphics.LEFT);
		}
		g3.drawImage(hpBars[0],  4,   32, Graphics.TOP | Graphics.LEFT);
		g3.drawImage(hpBars[0],  4, 176, Graphics.TOP | Graphics.LEFT);
		g3.drawImage(hpBars[0],208-12,   0, Graphics.TOP | Graphics.LEFT);
		g3.drawImage(hpBars[0],208-12, 176, Graphics.TOP | Graphics.LEFT);
		g3.drawImage(panelImage,(208-panelImage.getWidth())/2, 208-panelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	private void drawGauges(Graphics g3) {
		// The clip exposes a bar whose height is HP*144/maxHp, measured up from y=176. For
		// example, 150 of 300 gives 72 pixels, from y=104 to 176.
		g3.setClip(5, 176 - myHp *144/this.maxHp, 6, myHp*144/this.maxHp);
		for (int i=0;i<18;i++){
			// Above 15/18 of maxHp, the line image is shifted left by half its width, so the
			// 6-pixel clip shows a different part of it.
			if(myHp*18>this.maxHp*15){
				g3.drawImage(hpLine,5-hpLine.getWidth()/2 , i*hpLine.getHeight()+32, Graphics.TOP | Graphics.LEFT);
			}else
				g3.drawImage(hpLine,5,i*hpLine.getHeight()+32, Graphics.TOP | Graphics.LEFT);
		}
		g3.setClip(0, 0, 208,208);
		g3.setClip(196, 176 - oppHp *144/this.maxHp, 6, oppHp*144/this.maxHp);
		for (int i=0;i<18;i++){
			if(oppHp*18>this.maxHp*15){
				g3.drawImage(hpLine,196-hpLine.getWidth()/2,i*hpLine.getHeight()+32, Graphics.TOP | Graphics.LEFT);
			}else
				g3.drawImage(hpLine,196,i*hpLine.getHeight()+32, Graphics.TOP | Graphics.LEFT);
		}
		g3.setClip(0, 0, 208,208);
	}

private void drawResult(Graphics g3){
	if (state==8){
		redrawScreen=true;
		// The result waits until every skill effect has ended.
		if(timeStopEffect||freezeEffect||reverseControls||refreshBoard||attackEffect||gridFlip||shockMode) return;
		// Rows drain from the top one per frame before the result images appear.
		if(visibleRows>0){
			visibleRows--;
			for (int i = 0; i < 8; i++) {
				for (int j = 8 - visibleRows; j < 8; j++) {
					tiles[i][j].draw(g3, tiles[i][j].currentIndex, 0, i * 16 + 40, j * 16 + 40);
				}
			}
			return;
		}
		if (win) {
			g3.drawImage(winSymbol, resultStep, 15, Graphics.TOP | Graphics.LEFT);
			g3.drawImage(loseSymbol, 208 - resultStep - loseSymbol.getWidth(), 168 - loseSymbol.getHeight() - 24, Graphics.TOP | Graphics.LEFT);
			g3.drawImage(winImage, (208 - winImage.getWidth()) / 2,
					20 + resultStep * 6 - 15,
					Graphics.TOP | Graphics.LEFT) ;
		}else{
			g3.drawImage(winSymbol, 208 - resultStep - winSymbol.getWidth(), 15, Graphics.TOP | Graphics.LEFT);
			g3.drawImage(loseSymbol, resultStep, 168 - loseSymbol.getHeight() - 24, Graphics.TOP | Graphics.LEFT);
			g3.drawImage(loseImage, (208 - loseImage.getWidth()) / 2,
					20 + resultStep * 6 - 15,
					Graphics.TOP | Graphics.LEFT) ;
		}
		// The win/lose symbols slide in from the sides and the banner drops 6 pixels per step over
		// ten frames. After a half-second pause, the rematch dialog opens once, since askRematch
		// then stays false until the next "<*>1".
		if (resultStep <10) {
			resultStep++;
			return;
		}
		try { Thread.sleep(500); }
		catch(Exception e){}
		if (askRematch) {
			if (scoreText==null) {
				GameHost.dialog.show("<pmg(c:[\u001bcon]再来|[end]结束)>" + "是否再玩一局?");
			} else {
				GameHost.dialog.show("<pmg(c:[\u001bcon]再来|[end]结束)>" + scoreText);
			}
			askRematch = false;
		}
	}
}

 private void drawNames(Graphics g, int x, int y, int y2) {
	// Each name is written as "(name" plus suffix, followed by up to five 16-pixel icons and a
	// closing ")"; the opponent's block is placed to the right of its name.
	g.drawString("("+myName+"分",x- GameHost.font.stringWidth("("+myName+"分"),y+16,Graphics.TOP | Graphics.LEFT);
	int myWidth=0;
	int oppWidth=0;

	int row;
	for(int i=0;i<myPhizCodes.length;++i){
		if(myPhizCodes[i]!=null){
			// The first code character gives the row, with '0'..'9' as 0..9 and 'a' onward as 10
			// onward; the icon is row*9 + second digit. For example, "b3" gives 11*9+3 = 102.
			if(myPhizCodes[i].charAt(0)>='a')
				row=myPhizCodes[i].charAt(0)-'a'+10;
			else
				row=myPhizCodes[i].charAt(0)-'0';
			GameHost.drawNumber(g,x+i*16,y+16,row*9+myPhizCodes[i].charAt(1)-'0');
			myWidth=(i+1)*16;
		}
		if(oppPhizCodes[i]!=null){
			if(oppPhizCodes[i].charAt(0)>='a')
				row=oppPhizCodes[i].charAt(0)-'a'+10;
			else
				row=oppPhizCodes[i].charAt(0)-'0';
			GameHost.drawNumber(g,208-x+ GameHost.font.stringWidth("("+oppName+"分")+ i*16,y2+16,row*9+oppPhizCodes[i].charAt(1)-'0');
			oppWidth=(i+1)*16;
		}
	}
	g.drawString(")",x+myWidth,y+16,Graphics.TOP | Graphics.LEFT);
	// An opponent named "r" gets no name text or brackets, though its icons are still drawn.
	if(!oppName.equals("r")) {
		g.drawString("(" + oppName + "分", 208 - x, y2 + 16, Graphics.TOP | Graphics.LEFT);
		g.drawString(")", 208 - x + GameHost.font.stringWidth("(" + oppName + "分") + oppWidth, y2 + 16, Graphics.TOP | Graphics.LEFT);
	}
}

}
