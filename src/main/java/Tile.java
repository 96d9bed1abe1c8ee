import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


/**
 * One board cell: the kind it shows (currentIndex, a frame of the strip) and its clearing and
 * bonus marks.
 */
public class Tile {

	public int currentIndex;
	public boolean present = true;
	public boolean isDying;
	public int blinkCycles;
	public boolean isBonusTile;
	public int bonusType;

	private Image strip;
	private int width;
	private int height;

	public Tile(Image strip, int w, int h) {
		this.strip = strip;
		width = w;
		height = h;
	}

	/**
	 * Draws cell (fx, fy) of the strip's w x h grid at (x, y).
	 */
	public void draw(Graphics g, int fx, int fy, int x, int y) {
		GameHost.drawCell(g, strip, fx, fy, width, height, x, y);
	}
}
