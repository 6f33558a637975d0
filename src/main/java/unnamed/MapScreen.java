/*
 * Shows a map of the group of cities holding the player's current city, and lets the player move a
 * selection between neighbouring cities. load decodes the city rows and group lists, finds the
 * group holding the current city and switches to screen -12. handleKey and paint act only while
 * game.screen is -12, and both index cells and groups, so load must run first. paint draws into
 * the screen field rather than its argument, so that field must be set before painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameScreen;

public final class MapScreen extends Widget {

	private GameScreen game;
	public byte[][] cells;
	public byte[][] groups;
	private byte currentGroup = -1;
	private byte currentCell;
	private short offsetX;
	private short offsetY;
	/**
	 * Half of this, 122, is the vertical point that paint scrolls the selected cell toward.
	 */
	private short mapHeight = 244;
	public Graphics screen;

	public MapScreen(GameScreen game, int screenWidth, int screenHeight) {
		super(176, 208);
		this.game = game;
	}

	/**
	 * Grid x is halved with integer division before scaling by 12, while y is scaled by 6, so x 4
	 * and 5 share a column: x=5 with offsetX 10 gives 2*12-1+10 = 33.
	 */
	private void drawCell(boolean highlighted, byte cellW, byte cellH, byte cellGap, int cellIndex) {
		int x = cells[cellIndex][0] / 2 * 12 - 1 + offsetX;
		int y = cells[cellIndex][1] * 6 - 1 + offsetY;
		int dh = 36;
		int dw = 72;

		if (highlighted) {
			screen.setColor(90997);
		} else {
			screen.setColor(5652787);
		}
		screen.fillRect(x - 1, y - 1, dw + 2, dh + 2);

		if (highlighted) {
			screen.setColor(65023);
		} else {
			screen.setColor(16768922);
		}
		screen.drawRect(x, y, dw, dh);

		byte length;
		// The name is cut into lines of three characters, 12 pixels apart and centred 36 pixels
		// in, the middle of the 72-wide box; a seven-character name gives lines of 3, 3 and 1
		// characters at y offsets 0, 12 and 24.
		for (byte i = 0; i < (length = (byte) game.cityNames[cellIndex].length()); i += 3) {
			BitmapFont.drawString(screen, game.cityNames[cellIndex].substring(i, Math.min(length, i + 3)),
				cells[cellIndex][0] / 2 * 12 + 36 + offsetX,
				cells[cellIndex][1] * 6 + offsetY + i * 12 / 3, 17);
		}

		// Draw player head at current city
		if (highlighted && GameUtil.frameCounter % 7 < 5) {
			// Only the highlighted pass draws the head, in 5 of every 7 frames so it blinks, and
			// it sits on the player's city, which need not be the selected cell.
			x = cells[game.hub.currentCity][0] / 2 * 12 - 1 + offsetX;
			y = cells[game.hub.currentCity][1] * 6 - 1 + offsetY;
			dh = 36;
			dw = 72;
			if (game.hub.headImage == null) {
				game.hub.headImage = GameUtil.loadImage("/data/ui/head.png");
			}
			// Anchor 3 centres the image on the middle of that city's box.
			screen.drawImage(game.hub.headImage, x + (dw >> 1), y + (dh >> 1), 3);
		}
	}

	final void load(boolean clearMem) {
		byte[] mapData = GameScreen.readBytes(3);
		MapCodec.get();
		MapCodec.mode = 2;
		// Both come from the same block: each read returns its next field, groups then cities.
		groups = MapCodec.get().decode(mapData, 0);
		cells = MapCodec.get().decode(mapData, 0);
		if (clearMem) {
			game.clearSlots();
		}
		// The screen the map was opened from is kept so that key -7 can tell which menu to return
		// to.
		game.previousScreen = game.screen;
		game.screen = -12;
		currentGroup = -1;
		currentCell = 0;
		// currentGroup becomes the group containing the current city; if none holds it, it stays
		// -1 and the paint shows the unknown-area text.
		for (byte i = 0; i < groups.length; i++) {
			for (byte j = 0; j < groups[i].length; j++) {
				if (game.hub.currentCity == groups[i][j]) {
					currentGroup = i;
					currentCell = game.hub.currentCity;
					// paint moves the offsets from these starting values toward its own targets,
					// so these only set where the first scroll begins.
					offsetX = (short) (88 - cells[currentCell][0] * 5 - 15);
					offsetY = (short) (mapHeight - cells[currentCell][1] * 5 - 15);
					// This leaves only the inner loop, so if several groups hold the city, the
					// last one searched wins.
					break;
				}
			}
		}
		game.switchScreen(109, true, true);
	}

	@Override public final void init() {
	}

	@Override public final int nextStatus(int tick) {
		return status;
	}

	@Override public final void handleKey(int key) {
		switch (game.screen) {
		case -12:
			// Confirm presses do nothing here, but resetInput still runs after them and after
			// every other key on this screen.
			if (!game.isConfirmKey()) {
				if (key == -7) {
					if (game.previousScreen == -10) {
						game.hub.closeMenu();
					} else {
						// load(true) freed the sheets and the hub background the system menu draws
						game.hub.createButtons();
						game.townView.backToMenu();
					}
				} else if (key == 48) {
					game.hub.closeMenu();
				} else {
					// Direction keys -1..-4 select the neighbour stored at index 2..5
					byte[] directions = {-1, -2, -3, -4};
					for (byte i = 0; i < directions.length; i++) {
						if (key == directions[i]) {
							// A row shorter than six entries has no neighbours, and -1 marks a
							// missing direction; either way the selection stays put, and
							// currentGroup never changes here.
							if (cells[currentCell].length >= 6 &&
									cells[currentCell][i + 2] != -1) {
								currentCell = cells[currentCell][i + 2];
							}
							break;
						}
					}
				}
			}
			game.resetInput();
			break;
		}
	}

	@Override public final boolean update() {
		return true;
	}

	@Override public final void release() {
	}

	@Override public final void paint(Graphics g) {
		switch (game.screen) {
		case -12:
			GameScreen.fillScreen(screen, 16768391);
			game.drawYes(screen);
			game.drawNo(screen);
			screen.setColor(10370331);
			if (currentGroup == -1) {
				BitmapFont.drawString(screen, "未知区域", 88, 104, 17);
				return;
			}

			if (currentGroup != -1) {
				BitmapFont.drawString(screen, game.cityNames[currentCell], 88, 5, 17);
			}

			screen.setClip(9, 27, 158, 154);
			// Targets put the selected cell near the view centre: a cell at (4, 3) gives targetX
			// 88-24-25 = 39 and targetY 122-18-15 = 89; each offset goes back into GameUtil.easeTo
			// with its previous value, so offsets carry over between frames.
			short targetX = (short) (88 - cells[currentCell][0] / 2 * 12 - 25);
			offsetX = (short) GameUtil.easeTo(offsetX, targetX, 10);
			short targetY = (short) (mapHeight / 2 - cells[currentCell][1] * 6 - 15);
			offsetY = (short) GameUtil.easeTo(offsetY, targetY, 10);

			// The selected cell is drawn last and highlighted so no other box covers it, even when
			// it lies outside the group.
			for (byte i = 0; i < groups[currentGroup].length; i++) {
				byte idx = groups[currentGroup][i];
				if (cells[idx].length > 0) {
					drawCell(false, (byte) 12, (byte) 6, (byte) 3, idx);
				}
			}
			drawCell(true, (byte) 12, (byte) 6, (byte) 3, currentCell);
			GameUtil.resetClip();
			game.setHint("按2,4,6,8键移动地图");
			break;
		}
	}
}
