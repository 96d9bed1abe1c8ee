import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;


/**
 * The host's dialog over the game. Its text is <pmg(c:OPTION|OPTION|...)>MESSAGE with each option
 * [COMMAND]LABEL. A command that starts with ESC goes to the game's messages, "help" opens the
 * help pages, and any other is sent to the server.
 */
public class Dialog {

	String message;
	/**
	 * null while the dialog is closed.
	 */
	Vector commands;
	Vector labels;
	int selected;
	private boolean cancelable;

	public void show(String text) {
		show(text, false);
	}

	/**
	 * A cancelable dialog also closes on the right soft key, choosing nothing.
	 */
	public void show(String text, boolean cancelable) {
		this.cancelable = cancelable;
		int end = text.indexOf(")>");
		message = text.substring(end + 2);
		commands = new Vector();
		labels = new Vector();
		// the options start after "<pmg(c:"
		for (int start = 7; start < end; ) {
			int close = text.indexOf(']', start);
			int bar = text.indexOf('|', close);
			if (bar < 0 || bar > end) bar = end;
			String command = text.substring(start + 1, close);
			String label = text.substring(close + 1, bar);
			// an empty label shows the command without its leading ESC
			if (label.length() == 0) label = command.charAt(0) == '\u001b' ? command.substring(1) : command;
			commands.addElement(command);
			labels.addElement(label);
			start = bar + 1;
		}
		selected = 0;
	}

	void handleKey(int keyCode) {
		int action = GameHost.canvas.getGameAction(keyCode);
		int count = commands.size();
		if (keyCode == -7 && cancelable) {
			commands = null;
		} else if (action == Canvas.UP) {
			selected = (selected + count - 1) % count;
		} else if (action == Canvas.DOWN) {
			selected = (selected + 1) % count;
		} else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
			String command = (String) commands.elementAt(selected);
			commands = null;
			if (command.charAt(0) == '\u001b') {
				GameHost.messages.addElement(command.substring(1));
			} else if (command.equals("help")) {
				// the host's own command: the help pages, during play only
				if (GameHost.activeGame.state == 2) GameHost.activeGame.state = 7;
			} else {
				GameHost.send(command);
			}
		}
	}

	void paint(Graphics g) {
		if (commands == null) return;
		int lineHeight = GameHost.fontHeight;
		int height = (labels.size() + 1) * lineHeight + 4;
		int top = (208 - height) / 2;
		g.setClip(0, 0, 208, 208);
		g.setColor(0xFFFFFF);
		g.fillRect(16, top, 176, height);
		g.setColor(0x000000);
		g.drawRect(16, top, 176, height);
		g.drawString(message, 20, top + 2, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < labels.size(); i++) {
			g.drawString((i == selected ? "> " : "   ") + labels.elementAt(i), 20, top + 2 + (i + 1) * lineHeight,
				Graphics.TOP | Graphics.LEFT);
		}
	}
}
