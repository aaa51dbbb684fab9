/*
 * Scrolling text panel for menus. It wraps text into lines and slides them up into view on
 * activate, then scrolls while a direction is held. Once closed, it fades its colours for 500
 * ticks and then sends a command to MenuScreen. update must run before each paint, because it sets
 * the step and the faded colours that paint uses; paint itself moves the offset and clamps it to
 * the band from 64 to 189.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingList {

	private static int[] focusColors = { 255, 50, 255, 37, 43, 0, 0, 0, 0 };
	
	private static int[] normalColors = { 255, 255, 255, 75, 165, 0, 0, 0, 0 };
	
	private static int[] dimColors = { 255, 50, 0, 36, 43, 0, 0, 0, 0 };
	
	private static int[] yellowColors = { 255, 255, 95, 48, 128, 0, 0, 0, 0 };
	
	private static int[] paleColors = { 255, 255, 143, 48, 128, 0, 0, 0, 0 };
	
	private static int[] lightColors = { 255, 255, 210, 48, 128, 0, 0, 0, 0 };

	private static int[] redChannel;

	private static int[] greenChannel;

	private static int[] blueChannel;
	
	private int itemCount;

	private int itemHeight;
	
	private int totalHeight;
	
	private int scrollOffset;
	
	private int scrollDelta;
	
	private int scrollDirection;
	
	private boolean snapping;

	private String title;

	private int commandFlags;
	
	private int pendingFlags;
	
	private String[] items;
	
	private int clock;
	
	private int previousClock;
	
	private boolean visible;
	
	private boolean closing;
	
	private int pressTime;
	
	private int easeAmount;
	
	private boolean usePendingFlags;
	
	private final int topBound;
	
	private final int itemAreaHeight;
	
	static {
		// The channel arrays read the tables as columns: entry i of redChannel, greenChannel and
		// blueChannel gives the red, green and blue for role i. Roles 0, 1, 2 and 4 are the title,
		// middle lines, arrows and edge lines, and 3 is the fade target. Entries 5 to 8 hold the
		// faded forms of 0, 1, 2 and 4; update overwrites them, and they are static, so every list
		// shares them.
		redChannel = focusColors;
		greenChannel = normalColors;
		blueChannel = dimColors;
	}
	
	public ScrollingList(String title, String text, int commands) {
		topBound = 64;
		itemAreaHeight = 24;
		// Line spacing is the text font height, and every scroll bound below depends on it.
		itemHeight = App.textFont.getHeight();
		scrollDirection = 0;
		snapping = false;
		pressTime = 0;
		easeAmount = 0;
		this.title = null;
		commandFlags = -1;
		pendingFlags = -1;
		closing = false;
		usePendingFlags = false;
		clock = 0;
		previousClock = 0;
		visible = false;
		this.title = title;
		loadItems(text);
		commandFlags = commands;
		MenuScreen.setHudLowered(true);
	}
	
	/**
	 * Holds the flags that confirm uses instead of the constructor's commands.
	 */
	void setPendingCommand(int flags) {
		pendingFlags = flags;
	}
	
	static void reset() {
	}
	
	private void loadItems(String text) {
		// Wraps at 112 pixels; totalHeight is the height of all wrapped lines and drives the
		// bottom clamp.
		items = TextRenderer.wrapText(text, App.textFont, 112);
		itemCount = items.length;
		totalHeight = itemCount * itemHeight;
	}
	
	/**
	 * Starts the text at the bottom edge, 189, moving up in snapping mode. Scroll calls are
	 * ignored until the first line reaches topBound plus one line height.
	 */
	public void activate() {
		visible = true;
		scrollOffset = 189;
		scrollDirection = -1;
		snapping = true;
		MenuScreen.setHudLowered(true);
	}
	
	/**
	 * Stores the tick as clock, which close and confirm use to time the fade. 3300 is about 0.05
	 * in 16.16, so a gap of 20 between ticks gives a step of about one pixel.
	 */
	public void update(int tick) {
		previousClock = clock;
		clock = tick;
		if (visible) {
			// A clock of 0 means no earlier tick, so the first update only records the tick.
			if (previousClock != 0) {
				// The step follows the time since the last tick and is applied on every paint.
				scrollDelta = FixedMath.mul(3300, clock - previousClock);
			}

			if (closing) {
				// Once 500 ms have passed since the press, the command fires. Bit 262144 routes the
				// low 16 bits to handleMenuAction, which waits while the HUD animates; otherwise
				// they name a menu to show.
				if (clock > pressTime + 500) {
					int flags = usePendingFlags ? pendingFlags : commandFlags;
					if ((flags & 262144) != 0) {
						if (!MenuScreen.hudAnimating) {
							MenuScreen.handleMenuAction(flags & 65535);
							usePendingFlags = false;
							closing = false;
						}
					} else {
						MenuScreen.showMenu(flags & 65535, true);
						usePendingFlags = false;
						closing = false;
					}
				} else {
					// easeAmount runs from 0 to 65536 (0 to 1) over the 500 ticks after the press,
					// and each faded colour is base * (1 - e) + target * e. At 250 ticks e is
					// 32768, so a red of 255 fading toward 37 comes out near 146.
					easeAmount = FixedMath.div(clock - pressTime, 500);
					redChannel[5] = FixedMath.mul(redChannel[0], 65536 - easeAmount) + FixedMath.mul(redChannel[3], easeAmount);
					greenChannel[5] = FixedMath.mul(greenChannel[0], 65536 - easeAmount) + FixedMath.mul(greenChannel[3], easeAmount);
					blueChannel[5] = FixedMath.mul(blueChannel[0], 65536 - easeAmount) + FixedMath.mul(blueChannel[3], easeAmount);
					redChannel[6] = FixedMath.mul(redChannel[1], 65536 - easeAmount) + FixedMath.mul(redChannel[3], easeAmount);
					greenChannel[6] = FixedMath.mul(greenChannel[1], 65536 - easeAmount) + FixedMath.mul(greenChannel[3], easeAmount);
					blueChannel[6] = FixedMath.mul(blueChannel[1], 65536 - easeAmount) + FixedMath.mul(blueChannel[3], easeAmount);
					redChannel[7] = FixedMath.mul(redChannel[2], 65536 - easeAmount) + FixedMath.mul(redChannel[3], easeAmount);
					greenChannel[7] = FixedMath.mul(greenChannel[2], 65536 - easeAmount) + FixedMath.mul(greenChannel[3], easeAmount);
					blueChannel[7] = FixedMath.mul(blueChannel[2], 65536 - easeAmount) + FixedMath.mul(blueChannel[3], easeAmount);
					redChannel[8] = FixedMath.mul(redChannel[4], 65536 - easeAmount) + FixedMath.mul(redChannel[3], easeAmount);
					greenChannel[8] = FixedMath.mul(greenChannel[4], 65536 - easeAmount) + FixedMath.mul(greenChannel[3], easeAmount);
					blueChannel[8] = FixedMath.mul(blueChannel[4], 65536 - easeAmount) + FixedMath.mul(blueChannel[3], easeAmount);
				}
			}
		}
	}
	
	public void paint(Graphics g) {
		if (visible) {
			if (closing) {
				g.setColor(redChannel[5], greenChannel[5], blueChannel[5]);
			} else {
				g.setColor(redChannel[0], greenChannel[0], blueChannel[0]);
			}
			g.setFont(App.textFont);
			MenuScreen.drawText(g, title, g.getClipWidth() / 2 - App.textFont.stringWidth(title) / 2, 24, 20);
			// The step is added on every paint, not every update, so several paints between two
			// updates scroll further.
			scrollOffset += scrollDelta * scrollDirection;
			boolean atBottom = false;
			boolean atTop = false;
			if (snapping) {
				if (scrollOffset <= topBound + itemHeight) {
					scrollOffset = topBound + itemHeight;
					scrollDirection = 0;
					snapping = false;
				}
			} else {
				// The bottom clamp keeps the last line ending one line above 189; the top clamp
				// runs second and wins when all lines fit. Take a line height of 10, 5 lines and
				// offset 74: 74 + 50 is at most 179, so the offset becomes 129. The top clamp then
				// resets it to 74, and both arrows are hidden.
				if (scrollOffset + totalHeight <= 189 - itemHeight) {
					scrollOffset = 189 - itemHeight - totalHeight;
					atBottom = true;
				}
				if (scrollOffset >= topBound + itemHeight) {
					scrollOffset = topBound + itemHeight;
					atTop = true;
				}
	
				if (closing) {
					g.setColor(redChannel[7], greenChannel[7], blueChannel[7]);
				} else {
					g.setColor(redChannel[2], greenChannel[2], blueChannel[2]);
				}
				
				// The bottom arrow is drawn unless the last line is in place and the top arrow
				// unless the first is; neither is drawn while snapping.
				if (!atBottom) {
					TextRenderer.drawLine(g, 140, 182, 144, 186);
					TextRenderer.drawLine(g, 148, 182, 144, 186);
					TextRenderer.drawLine(g, 140, 182, 148, 182);
				}
				
				if (!atTop) {
					TextRenderer.drawLine(g, 140, 69, 144, 65);
					TextRenderer.drawLine(g, 148, 69, 144, 65);
					TextRenderer.drawLine(g, 140, 69, 148, 69);
				}
			}
	
			for (int i = 0; i < itemCount; i++) {
				int y = scrollOffset + i * itemHeight;
				// A line is drawn only if it lies wholly between topBound and 189. Lines inside 74
				// to 179 use the middle colour and the rest use the edge colour.
				if ((y >= topBound) && (y + itemHeight <= 189)) {
					if ((y >= 74) && (y + itemHeight <= 179)) {
						if (closing) {
							g.setColor(redChannel[6], greenChannel[6], blueChannel[6]);
						} else {
							g.setColor(redChannel[1], greenChannel[1], blueChannel[1]);
						}
					} else if (closing) {
						g.setColor(redChannel[8], greenChannel[8], blueChannel[8]);
					} else {
						g.setColor(redChannel[4], greenChannel[4], blueChannel[4]);
					}
	
					MenuScreen.drawText(g, items[i], 36, y, 20);
				}
			}
		}
	}
	
	/**
	 * Direction +1 makes paint increase the offset and -1 decrease it; this call and the two below
	 * are ignored while snapping.
	 */
	public void startScrollDown() {
		if (!snapping) {
			scrollDirection = 1;
		}
	}
	
	public void startScrollUp() {
		if (!snapping) {
			scrollDirection = -1;
		}
	}
	
	public void stopScroll() {
		if (!snapping) {
			scrollDirection = 0;
		}
	}
	
	/**
	 * Starts the fade from the current clock. The HUD is raised at once only for commands routed
	 * to handleMenuAction.
	 */
	public void close() {
		closing = true;
		pressTime = clock;
		if ((commandFlags & 262144) != 0) {
			MenuScreen.setHudLowered(false);
		}
	}
	
	public void confirm() {
		// A pendingFlags of -1 means none was set. Otherwise, confirm arms the pending command
		// instead of the normal one.
		if (pendingFlags == -1) {
			close();
		} else {
			usePendingFlags = true;
			closing = true;
			pressTime = clock;
			if ((pendingFlags & 262144) != 0) {
				MenuScreen.setHudLowered(false);
			}
		}
	}
}
