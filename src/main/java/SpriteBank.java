import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//sprite slots (ARGB pixels, a free slot holds none) and labels, as the scene draws and moves them;
//every caller passes false for the boolean parameters
public final class SpriteBank
{
	static final int SLOTS = 380;

	int[][] slotData = new int[SLOTS][];
	int[] widths = new int[SLOTS];
	int[] heights = new int[SLOTS];
	int[][] offsets = new int[SLOTS][2];//where a slot is drawn relative to its entry
	Image[] images = new Image[SLOTS];

	int labelCount = 8;
	Image[] labels = new Image[this.labelCount];//null while free

	/**
	 * Every slot starts free: no pixels, size 0, null image, offset 0.
	 */
	public SpriteBank() {
		for (int i = 0; i < this.slotData.length; i++) {
			releaseSlot(i, false);
		}
	}

	private final void store(int slot, int[] pixels, int w, int h) {
		this.slotData[slot] = pixels;
		this.widths[slot] = w;
		this.heights[slot] = h;
		// Empty pixels mark a free slot; no Image is made for it.
		this.images[slot] = pixels.length == 0 ? null : Image.createRGBImage(pixels, w, h, true);
	}

	private static final Image loadImage(String file) {
		try {
			return Image.createImage(file);
		} catch (IOException ex) {
			throw new IllegalArgumentException(file + " " + ex.toString());
		}
	}

	public final void loadSprite(int slot, String file, boolean flag) {
		Image image = loadImage(file);
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];

		image.getRGB(pixels, 0, w, 0, 0, w, h);
		store(slot, pixels, w, h);
	}

	public final void releaseSlot(int slot, boolean flag) {
		store(slot, new int[0], 0, 0);
		this.offsets[slot][0] = 0;
		this.offsets[slot][1] = 0;
	}

	public final int getWidth(int slot) {
		return this.widths[slot];
	}

	public final int getHeight(int slot) {
		return this.heights[slot];
	}

	public final void setLabel(int i, String file) {
		this.labels[i] = loadImage(file);
	}

	//a label's size, which the inspector frames
	public final int getLabelWidth(int i) {
		return this.labels[i].getWidth();
	}

	public final int getLabelHeight(int i) {
		return this.labels[i].getHeight();
	}

	//frees a label, or a slot past the labels
	public final void releaseSprite(int id, boolean flag) {
		// Ids below labelCount are always labels, so slots 0 to 7 are never freed here.
		if (id < this.labelCount) {
			this.labels[id] = null;
		} else {
			releaseSlot(id, flag);
		}
	}

	public final void drawSprite(Graphics g, int slot, int x, int y, int rotation, boolean flag) {
		// Offsets move the centre; (x, y) is the entry's centre, not a corner.
		g.drawRegion(this.images[slot], 0, 0, this.widths[slot], this.heights[slot], rotation, x + this.offsets[slot][0], y + this.offsets[slot][1], Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void drawLabel(Graphics g, int i, int x, int y, int rotation, boolean flag) {
		g.drawRegion(this.labels[i], 0, 0, this.labels[i].getWidth(), this.labels[i].getHeight(), rotation, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	//slot to becomes slot from scaled by scale/256
	public final void setSpriteScale(int from, int to, int scaleX, int scaleY) {
		int w = this.widths[from], h = this.heights[from];
		// Nearest-neighbour sampling; a side that rounds to 0 leaves a free slot, and the loops
		// then never divide by it.
		int sw = w * scaleX >> 8, sh = h * scaleY >> 8;
		int[] source = this.slotData[from], pixels = new int[sw * sh];

		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				pixels[y * sw + x] = source[(y * h / sh) * w + x * w / sw];
			}
		}

		store(to, pixels, sw, sh);
	}

	//slot to becomes slot from turned by angle degrees about the screen point (pivotX, pivotY), its entry standing at (x, y)
	public final void updateArc(int from, int to, int x, int y, int pivotX, int pivotY, int angle) {
		double radians = Math.toRadians(angle);
		// Sine and cosine scaled by 256 and truncated: 90 degrees gives 0 and 256.
		int cos = (int) (Math.cos(radians) * 256), sin = (int) (Math.sin(radians) * 256);
		int w = this.widths[from], h = this.heights[from];
		// Bounding box rounded up: 60x16 turned 90 degrees gives 16x60.
		int tw = Math.abs(w * cos) + Math.abs(h * sin) + 255 >> 8, th = Math.abs(w * sin) + Math.abs(h * cos) + 255 >> 8;
		int[] source = this.slotData[from], pixels = new int[tw * th];

		//each turned pixel takes the source pixel that turns onto it
		for (int ty = 0; ty < th; ty++) {
			for (int tx = 0; tx < tw; tx++) {
				int dx = 2 * tx + 1 - tw, dy = 2 * ty + 1 - th;//pixel centres, doubled
				// The shift by 9 undoes the 256 scale and the doubling; w << 8 adds w / 2 back.
				int sx = dx * cos + dy * sin + (w << 8) >> 9, sy = dy * cos - dx * sin + (h << 8) >> 9;

				// Pixels that turn from outside the source stay 0, fully transparent.
				if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
					pixels[ty * tw + tx] = source[sy * w + sx];
				}
			}
		}

		// For an entry at (70, 110) turned 90 degrees about (20, 110), the offsets below come to
		// (-50, 50), so it draws centred at (20, 160).
		store(to, pixels, tw, th);

		//the image's centre turned about the pivot
		this.offsets[to][0] = ((x - pivotX) * cos - (y - pivotY) * sin >> 8) + pivotX - x;
		this.offsets[to][1] = ((x - pivotX) * sin + (y - pivotY) * cos >> 8) + pivotY - y;
	}

	//whether (x, y) lies on the slot's image drawn centred at (cx, cy), size pixels around it included
	public final boolean hitTest(int x, int y, boolean flag, int slot, int cx, int cy, int size) {
		// A box test on the half sizes, transparent corners included: 16x60 with size 6 hits
		// within 14 and 36.
		return Math.abs(x - cx) <= (this.widths[slot] >> 1) + size && Math.abs(y - cy) <= (this.heights[slot] >> 1) + size;
	}

	public final int fontHeight() {
		return Font.getDefaultFont().getHeight();
	}

	public final int textWidth(String text) {
		return Font.getDefaultFont().stringWidth(text);
	}

	public final void drawText(Graphics g, String text, int x, int y) {
		g.setFont(Font.getDefaultFont());
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
