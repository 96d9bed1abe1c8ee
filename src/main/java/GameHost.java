import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;


/**
 * The MIDlet. It shows a full-screen canvas, connects to the server named by the JAD property
 * Game-Server, reads its lines in a thread of their own and runs about ten frames a second. A
 * "state" line creates the game; every other line waits in messages for the game's next frame.
 */
public class GameHost extends MIDlet implements Runnable {

	public static GameScreen activeGame;
	public static Canvas canvas;
	public static Dialog dialog;
	public static Font font;
	public static int fontHeight;
	public static int frame;

	/**
	 * The lines that the game's processMessages gets each frame.
	 */
	static Vector messages;
	/**
	 * Lines read from the server and not yet handed on.
	 */
	private static Vector incoming;
	private static StreamConnection connection;
	private static OutputStream out;
	private static Image face;
	private static boolean closed;

	public void startApp() {
		messages = new Vector();
		incoming = new Vector();
		dialog = new Dialog();
		font = Font.getDefaultFont();
		fontHeight = font.getHeight();
		closed = false;
		// paint and keys share the canvas's lock, so the game sees one at a time
		canvas = new Canvas() {
			protected synchronized void paint(Graphics g) {
				paintFrame(g);
			}

			protected synchronized void keyPressed(int keyCode) {
				if (dialog.commands != null) dialog.handleKey(keyCode);
				else if (activeGame != null) activeGame.handleKey(keyCode);
			}
		};
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		try {
			connection = (StreamConnection) Connector.open(getAppProperty("Game-Server"));
			out = connection.openOutputStream();
			final InputStream in = connection.openInputStream();
			new Thread() {
				public void run() {
					try {
						for (String line; (line = readLine(in)) != null; ) incoming.addElement(line);
					} catch (IOException e) {
					}
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		closed = true;
		try {
			connection.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The frame loop; it ends with the game.
	 */
	public void run() {
		while (!closed) {
			frame++;
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		destroyApp(true);
		notifyDestroyed();
	}

	/**
	 * One frame: a "state" line goes to the game, made first if there is none, before it is
	 * painted; the rest go to processMessages. Then the game paints, and the open dialog over it.
	 */
	private static void paintFrame(Graphics g) {
		while (!incoming.isEmpty()) {
			String line = (String) incoming.elementAt(0);
			incoming.removeElementAt(0);
			if (line.startsWith("state ")) {
				if (activeGame == null) new GameScreen();
				activeGame.parseState(line);
			} else {
				messages.addElement(line);
			}
		}
		if (activeGame == null) return;
		activeGame.processMessages(messages);
		// "<*>x" closes the game, and the MIDlet with it
		if (activeGame == null) {
			closed = true;
			return;
		}
		activeGame.paintGame(g);
		dialog.paint(g);
	}

	public static void send(String s) {
		try {
			out.write((s + "\n").getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * One UTF-8 line without its '\n'; null at the end of the stream.
	 */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				if (line.size() == 0) return null;
				break;
			}
			line.write(b);
		}
		return new String(line.toByteArray(), "UTF-8");
	}

	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			throw new RuntimeException("no image " + name);
		}
	}

	/**
	 * The line "key=text" of the resource text.txt.
	 */
	public static String getText(String key) {
		try {
			InputStream in = GameHost.class.getResourceAsStream("/text.txt");
			for (String line; (line = readLine(in)) != null; ) {
				if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Style 1 is the combo's bonus, style 2 the penalty.
	 */
	public static void drawText(Graphics g, int x, int y, String text, int style) {
		g.setColor(style == 1 ? 0x008000 : 0xFF0000);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Icon n of face.png: 16x16 cells, nine a row.
	 */
	public static void drawNumber(Graphics g, int x, int y, int n) {
		if (face == null) face = loadImage("face");
		drawCell(g, face, n % 9, n / 9, 16, 16, x, y);
	}

	/**
	 * Draws cell (col, row) of the image's w x h grid at (x, y), clipped to that cell, and puts
	 * the clip back as it was.
	 */
	static void drawCell(Graphics g, Image image, int col, int row, int w, int h, int x, int y) {
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(image, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
