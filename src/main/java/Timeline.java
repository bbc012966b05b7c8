/*
 * Runs a scene of up to 50 entries held as rows of an int table, together with an on-device editor
 * for them. load fills the rows from a parameter table and links them by z through column 17 into
 * a list that drawRows walks. Each tick applies tilt forces, swing damping and target motion from
 * the accelerometer samples, while markHits, updateMotion and releaseHits handle pointer press,
 * drag and release. When the editor is active and paused, isEditing routes keys to the
 * increase/decrease methods by mode; paint and handlePointer draw and hit-test an inspector with
 * matching geometry. Column 3 holds the kind, and 0 marks an empty row.
 */
import javax.microedition.lcdui.Graphics;

public final class Timeline {
	static final int STEP_TIME = 1;
	static final int STEP_PAUSE = 3;
	static final int KIND_FOLLOW = 6;

	static int startIndex = 1;

	static int KIND_ZONE = 3, KIND_PATH = 4, KIND_LINK = 5;
	static int KIND_TIMED = 2;
	static final int KIND_SPLIT = 4;
	static final int KIND_TRACK = 2;
	static final int KIND_ARC = 5;
	static final int KIND_HOLD = 7;

	AccelerometerReader accelerometer;

	//editor state: enabled, paused, edit mode, cursor, inspector page, selected entry, selected field
	boolean active = true;
	boolean paused = false;
	/**
	 * Key edit mode, cycled by nextMode. 0 steps the selection through non-empty rows, 1 moves the
	 * position, 2 moves the pivot of kinds 2, 4 and 5, and 3 changes z.
	 */
	int mode = 0;
	int cursor = 0;
	/**
	 * 0 shows the field inspector. 1 is set by handlePointer when field 2, 3 or 4 is tapped; it
	 * shows the edited point and a close button.
	 */
	int editMode = 0;
	int selected = 0;
	/**
	 * Inspector field with focus, 0 to 4, highlighted by paint and set by handlePointer.
	 */
	int selectedColumn = 0;
	int lastTick = 0;
	/**
	 * Row with the lowest z; each row's column 17 names the next row, and -1 ends the list.
	 */
	int head;//first entry of the draw order list

	//sprite slot range used for entries
	int endSlot = SpriteBank.SLOTS;
	/**
	 * setupRow searches for free sprite slots only in the range [firstSlot, endSlot).
	 */
	int firstSlot = 230;

	SpriteBank board;
	JumperCanvas view;

	//scene objects state data buffer
	public int[][] entries;

	public Timeline(JumperCanvas view, SpriteBank board, AccelerometerReader accelerometer) {
		this.view = view;
		this.board = board;
		this.accelerometer = accelerometer;
	}

	/**
	 * One physics step. isEditing also calls it on tickPressed, so a paused scene can be stepped
	 * frame by frame.
	 */
	public final void tick() {
		updatePhysics();
	}

	//cursor and value controls
	public final void increaseY(int value) {
		switch (mode) {
			case 0:
				// selected is advanced before the scan, and the scan starts at offset 0, so the
				// first non-empty row at or after the new index wins. The modulo wraps it: with 50
				// rows and selected 49, the scan starts at 50 % 50 = 0.
				selected++;

				for (int i = 0; i < entries.length; i++) {
					if (entries[(selected + i + entries.length) % entries.length][3] > 0) {
						selected = (selected + i + entries.length) % entries.length;
						break;
					}

				}

				break;
			case 1:
				entries[selected][5] += value;
				break;
			case 2:
				int kind = entries[selected][3];
				switch (kind) {
					case 2:
					case 5:
					case 4:
						entries[selected][14] += value;
						break;
				}

				break;
			case 3:
				// z only changes when column 18 is 0, because a row whose z follows y would have
				// it overwritten on the next drag. The list is rebuilt right away so the drawing
				// order matches.
				entries[selected][16] += entries[selected][18] == 0 ? 1 : 0;
				sortByPriority();
				break;
		}

	}

	/**
	 * Called once per frame. It reads the view's key flags and returns whether the editor has the
	 * input.
	 */
	public final boolean isEditing() {

		if (active) {
			if (paused) {
				if (view.upPressed) {
					decreaseY(1);
				}
				if (view.downPressed) {
					increaseY(1);
				}
				if (view.leftPressed) {
					decreaseX(1);
				}
				if (view.rightPressed) {
					increaseX(1);
				}
				if (view.tickPressed) {
					tick();
				}
				if (view.modePressed) {
					nextMode();
				}

			}

			// The toggle is read after the routed keys. A call that pauses does no editing yet,
			// while the call that unpauses still applies that frame's keys.
			if (view.togglePressed) {
				paused = !paused;
			}

		}

		return active && paused;
	}

	public final void decreaseX(int value) {
		switch (mode) {
			case 0:
				selected--;

				// Scans backwards from the decremented index; adding entries.length keeps the
				// modulo non-negative. For example, selected 0 becomes -1, and at i = 0 the index
				// is (-1 + 50) % 50 = 49.
				for (int i = 0; i > -entries.length; i--) {
					if (entries[(selected + i + entries.length) % entries.length][3] > 0) {
						selected = (selected + i + entries.length) % entries.length;
						break;
					}

				}

				break;
			case 1:
				entries[selected][4] -= value;
				break;
			case 2:
				int kind = entries[selected][3];
				switch (kind) {
					case 2:
					case 5:
					case 4:
						entries[selected][13] -= value;
						break;
				}

				break;
			case 3:
				// Subtracts 1 only when z is not tied to y and is above 0, so this key never takes
				// z below 0.
				entries[selected][16] -= entries[selected][18] == 0 ? (entries[selected][16] > 0 ? 1 : 0) : 0;
				sortByPriority();
				break;
		}
	}

	public final void increaseX(int value) {
		switch (mode) {
			case 0:
				selected++;

				for (int i = 0; i < entries.length; i++) {
					if (entries[(selected + i + entries.length) % entries.length][3] > 0) {
						selected = (selected + i + entries.length) % entries.length;
						break;
					}

				}

				break;
			case 1:
				entries[selected][4] += value;
				break;
			case 2:
				int kind = entries[selected][3];
				switch (kind) {
					case 2:
					case 5:
					case 4:
						entries[selected][13] += value;
						break;
				}

				break;
			case 3:
				entries[selected][16] += entries[selected][18] == 0 ? 1 : 0;
				sortByPriority();
				break;
		}
	}

	public final void decreaseY(int value) {
		switch (mode) {
			case 0:
				selected--;

				for (int i = 0; i > -entries.length; i--) {
					if (entries[(selected + i + entries.length) % entries.length][3] > 0) {
						selected = (selected + i + entries.length) % entries.length;
						break;
					}

				}

				break;
			case 1:
				entries[selected][5] -= value;
				break;
			case 2:
				int kind = entries[selected][3];
				switch (kind) {
					case 2:
					case 5:
					case 4:
						entries[selected][14] -= value;
						break;
				}

				break;
			case 3:
				entries[selected][16] -= entries[selected][18] == 0 ? (entries[selected][16] > 0 ? 1 : 0) : 0;
				sortByPriority();
				break;
		}
	}

	public final void nextMode() {
		// Cycles 0, 1, 2, 3, then back to 0.
		mode += mode < 3 ? 1 : -3;
	}

	//frees the slots and labels held by an entry
	private final void releaseRow(int row) {
		// Which columns hold board resources depends on the kind, as setupRow allocated them.
		switch (entries[row][3]) {
			case 1:
				for (int i = 0; i < 3; i++) {
					board.releaseSlot(entries[row][i], false);
				}
				break;
			case 2:
			case 3:
				for (int i = 0; i < 2; i++) {
					board.releaseSlot(entries[row][i], false);
				}
				break;
			case 4:
				for (int i = 0; i < 2; i++) {
					board.releaseSlot(entries[row][i], false);
				}

				board.releaseSprite(entries[row][0], false);
				break;
			case 5:
				for (int i = 0; i < 2; i++) {
					board.releaseSlot(entries[row][i], false);
				}
				for (int i = 0; i < 2; i++) {
					board.releaseSlot(entries[row][i], false);
				}
				break;
			case 6:
				for (int i = 0; i < 3; i++) {
					board.releaseSlot(entries[row][i], false);
				}
				for (int i = 0; i < 2; i++) {
					board.releaseSlot(entries[row][i], false);
				}
				break;
			case 7:
				board.releaseSprite(entries[row][0], false);
				break;
		}

		// Kind 0 marks the row empty. Every loop and sortByPriority skip such rows, and setupRow
		// may reuse the row.
		entries[row][3] = 0;

	}

	/**
	 * Frees every non-empty row; rows that are already empty are left alone.
	 */
	public final void releaseAll() {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][3] != 0) {
				releaseRow(i);
			}

		}
	}

	/**
	 * Allocates board resources for row id, then writes its columns by kind. The same file is
	 * loaded into every slot of the row. If no free slot is found, that column keeps its previous
	 * value, which is 0 in a fresh table.
	 */
	private final void setupRow(int id, int kind, int x, int y, String file, int top, int bottom, int scaleRate, int force, int pivotX, int pivotY, int speedDivisor, int z) {

		//allocate free sprite slots, or a label for kind 7
		switch (kind) {
			case 1:
			case 6:
				for (int i = 0; i < 3; i++) {
					// Takes the first slot in range whose data array is empty.
					for (int slot = firstSlot; slot < endSlot; slot++) {
						if (board.slotData[slot].length == 0) {
							board.loadSprite(slot, file, false);
							entries[id][i] = slot;
							break;
						}
					}
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				for (int i = 0; i < 2; i++) {
					for (int slot = firstSlot; slot < endSlot; slot++) {
						if (board.slotData[slot].length == 0) {
							board.loadSprite(slot, file, false);
							entries[id][i] = slot;
							break;
						}
					}
				}
				break;
			case 7:
				// Kind 7 takes the first null label instead of sprite slots and stores its index
				// in column 0.
				for (int i = 0; i < board.labelCount; i++) {
					if (board.labels[i] == null) {
						board.setLabel(i, file);
						entries[id][0] = i;
						break;
					}
				}
				break;
		}

		switch (kind) {
			case 1:
				entries[id][3] = kind;
				entries[id][4] = x;
				entries[id][5] = y;
				entries[id][6] = board.getWidth(entries[id][2]);
				entries[id][7] = board.getHeight(entries[id][2]);
				entries[id][8] = 0;//held
				entries[id][9] = top;//top bound
				entries[id][10] = bottom;//bottom bound
				entries[id][11] = scaleRate;//scale rate

				// A negative z means z follows y. z starts at y, and for kind 1 column 18 becomes
				// 1 so updateMotion keeps copying y into z. The other kinds copy y only once here.
				entries[id][16] = z < 0 ? y : z;
				entries[id][17] = 0;//next in draw order
				entries[id][18] = z < 0 ? 1 : 0;//z follows y

				// Called after columns 5 and 11 are set, because refreshRow scales by y and the
				// scale rate.
				refreshRow(id);
				break;
			case 2:
			case 4:
				entries[id][3] = kind;
				entries[id][4] = x;
				entries[id][5] = y;
				entries[id][6] = board.getWidth(entries[id][1]);
				entries[id][7] = board.getHeight(entries[id][1]);
				entries[id][8] = 0;//angle
				entries[id][9] = 0;//velocity
				entries[id][10] = 0;//acceleration
				// For kind 2 this is the multiplier applyDrift uses for shake; for kind 4 it is
				// the tilt gain that sets the target in column 12.
				entries[id][11] = force;
				entries[id][12] = 0;
				entries[id][13] = pivotX;//pivot x
				entries[id][14] = pivotY;//pivot y

				entries[id][16] = z < 0 ? y : z;
				entries[id][17] = 0;//next in draw order
				entries[id][18] = 0;

				break;
			case 3:
				entries[id][3] = kind;
				entries[id][4] = x;
				entries[id][5] = y;
				entries[id][6] = board.getWidth(entries[id][1]);
				entries[id][7] = board.getHeight(entries[id][1]);
				entries[id][8] = 0;
				entries[id][9] = 0;
				entries[id][10] = 0;
				entries[id][11] = 0;

				entries[id][16] = z < 0 ? y : z;
				entries[id][17] = 0;//next in draw order
				entries[id][18] = 0;

				break;
			case 5:
				entries[id][3] = kind;
				entries[id][4] = x;
				entries[id][5] = y;
				entries[id][6] = board.getWidth(entries[id][1]);
				entries[id][7] = board.getHeight(entries[id][1]);
				entries[id][8] = 0;//angle
				entries[id][9] = 0;//velocity
				entries[id][10] = 0;//acceleration
				entries[id][11] = force;//angle limit
				entries[id][12] = 0;
				entries[id][13] = pivotX;//pivot x
				entries[id][14] = pivotY;//pivot y
				entries[id][15] = 0;//held

				entries[id][16] = z < 0 ? y : z;
				entries[id][17] = 0;//next in draw order
				entries[id][18] = 0;

				break;
			case 6:
				entries[id][3] = kind;
				entries[id][4] = x;
				entries[id][5] = y;
				entries[id][6] = board.getWidth(entries[id][2]);
				entries[id][7] = board.getHeight(entries[id][2]);
				entries[id][8] = 0;//held
				entries[id][9] = top;//top bound
				entries[id][10] = bottom;//bottom bound
				entries[id][11] = scaleRate;//scale rate
				// The destination is the load position, so a kind 6 entry that is dragged away
				// moves back to where it was loaded.
				entries[id][12] = x;//destination point x
				entries[id][13] = y;//destination point y
				entries[id][14] = speedDivisor;//speed divisor
				entries[id][15] = 0;//return speed

				entries[id][16] = z < 0 ? y : z;
				entries[id][17] = 0;//next in draw order
				entries[id][18] = 0;

				refreshRow(id);
				break;
			case 7:
				entries[id][3] = kind;
				entries[id][4] = x;
				entries[id][5] = y;
				entries[id][6] = board.getLabelWidth(entries[id][0]);
				entries[id][7] = board.getLabelHeight(entries[id][0]);
				entries[id][16] = z < 0 ? y : z;
				entries[id][17] = 0;//next in draw order
				entries[id][18] = 0;

				break;
		}

	}

	/**
	 * Rebuilds the table from scratch, so rows from an earlier load are dropped without being
	 * released. loads may have at most 50 rows, and each row needs at least 10 values; index 7 is
	 * not read.
	 */
	public final void load(String prefix, int[][] loads) {
		int rowCount = 50, sharedColumns = 9;

		// 9 + 10 = 19 columns, indexes 0 to 18.
		entries = new int[rowCount][sharedColumns + 10];//last depends on each object kind

		for (int i = 0; i < loads.length; i++) {
			int kind = loads[i][0];
			int x = loads[i][1];
			int y = loads[i][2];
			int force = loads[i][3];
			int pivotX = loads[i][4];
			int pivotY = loads[i][5];
			int scaleRate = loads[i][6];
			int z = loads[i][8];
			int speedDivisor = loads[i][9];

			// Row i loads the file named prefix, then i, then ".png"; with prefix "obj", row 3
			// loads "obj3.png". The drag bounds of kinds 1 and 6 are set to the whole screen
			// height.
			setupRow(i, kind, x, y, prefix + i + ".png", 0, view.screenHeight, scaleRate,
				force, pivotX, pivotY, speedDivisor, z);
		}

		// Sorted once, after every row is set, because the links depend on the z values of all the
		// rows.
		sortByPriority();

	}

	/**
	 * Does nothing until load has created the table.
	 */
	public final void paint(Graphics g) {
		int fieldCount = 5;

		if (entries != null) {

			//inspector of the selected entry
			if (editMode == 0) {
				int kind = entries[selected][3];
				int tx = entries[selected][4], ty = entries[selected][5];
				int z = entries[selected][16];
				int w = entries[selected][6], h = entries[selected][7];
				int pivotX = entries[selected][13], pivotY = entries[selected][14];

				//pivot lines
				if (kind == 2 || kind == 5 || kind == 4) {
					g.setColor(0x0000ff);
					g.drawLine(pivotX, 0, pivotX, view.screenHeight);
					g.drawLine(0, pivotY, view.screenWidth, pivotY);
				}
				//position lines and bounds
				g.setColor(0x00ff00);
				g.drawLine(tx, 0, tx, view.screenHeight);
				g.drawLine(0, ty, view.screenWidth, ty);
				// The four lines draw a w by h box centred on the position using half sizes; for a
				// width of 40 the box spans x - 20 to x + 20.
				g.drawLine(tx - (w >> 1), ty - (h >> 1), tx + (w >> 1), ty - (h >> 1));
				g.drawLine(tx - (w >> 1), ty + (h >> 1), tx + (w >> 1), ty + (h >> 1));
				g.drawLine(tx - (w >> 1), ty - (h >> 1), tx - (w >> 1), ty + (h >> 1));
				g.drawLine(tx + (w >> 1), ty - (h >> 1), tx + (w >> 1), ty + (h >> 1));
				g.drawLine(0, ty, view.screenWidth, ty);

				//fields
				int rowHeight = board.fontHeight() + 4;
				for (int i = 0; i < fieldCount; i++) {
					String value = "";
					switch (i) {
						case 0:
							value = "" + selected;
							break;
						case 1:
							value = "" + kind;
							break;
						case 2:
							value = tx + " x " + ty;
							break;
						case 3:
							value = pivotX + " x " + pivotY;
							break;
						case 4:
							value = "" + z;
							break;
					}

					int x = 20;
					int y = 20 + i * (rowHeight + 10);
					int textW = board.textWidth(value) + 4;

					//focus, and text
					g.setColor(selectedColumn == i ? 0x88ff88 : 0xffffff);
					g.fillRect(x, y, textW, rowHeight);
					g.setColor(0);
					g.drawRect(x + 1, y + 1, textW - 3, rowHeight - 3);
					board.drawText(g, value, x + 2, y + 2);

					//previous/next buttons
					if (i == 0) {
						// Row 0 also gets a previous button (red) at x + rowHeight + 10 and a next
						// button (green) at x + rowHeight + 70, each 50 wide.
						g.setColor(0x880000);
						g.fillRect(x + rowHeight + 10, y, 50, rowHeight);

						g.setColor(0x008800);
						g.fillRect(x + rowHeight + 70, y, 50, rowHeight);
					}

				}
			}

			else//editMode
			{
				int closeWidth = 50, closeHeight = 50;
				int margin = 20;

				// Reference point of the edited field: the position for field 2, the pivot for
				// field 3, otherwise (screenWidth, screenHeight).
				int tx = selectedColumn == 2 ? entries[selected][4] : selectedColumn == 3 ? entries[selected][13] : view.screenWidth, ty = selectedColumn == 2 ? entries[selected][5] : selectedColumn == 3 ? entries[selected][14] : view.screenHeight;


				//close button, placed away from the edited point
				int bx = tx < (view.screenWidth >> 1) ? view.screenWidth - margin - closeWidth : margin;
				int by = tx < (view.screenHeight >> 1) ? view.screenHeight - margin - closeHeight : margin;

				g.setColor(0x880000);
				g.fillRect(bx, by, closeWidth, closeHeight);

				if (selectedColumn == 2) {
					tx = entries[selected][4];
					ty = entries[selected][5];

					g.setColor(0x00ff00);
					g.drawLine(tx, 0, tx, view.screenHeight);
					g.drawLine(0, ty, view.screenWidth, ty);
				}

				if (selectedColumn == 3) {
					tx = entries[selected][13];
					ty = entries[selected][14];

					g.setColor(0x0000ff);
					g.drawLine(tx, 0, tx, view.screenHeight);
					g.drawLine(0, ty, view.screenWidth, ty);
				}

			}

		}
	}

	/**
	 * Recomputes the inspector layout from the same values paint uses, so that taps land on the
	 * drawn boxes.
	 */
	public final void handlePointer(int tx, int ty) {
		int fieldCount = 5;

		if (entries != null) {
			if (editMode == 0) {
				int kind = entries[selected][3];
				int px = entries[selected][4], py = entries[selected][5];
				int z = entries[selected][16];
				int pivotX = entries[selected][13], pivotY = entries[selected][14];

				int rowHeight = board.fontHeight() + 4;
				for (int i = 0; i < fieldCount; i++) {
					String value = "";
					switch (i) {
						case 0:
							value = "" + selected;
							break;
						case 1:
							value = "" + kind;
							break;
						case 2:
							value = px + " x " + py;
							break;
						case 3:
							value = pivotX + " x " + pivotY;
							break;
						case 4:
							value = "" + z;
							break;
					}

					int x = 20;
					int y = 20 + i * (rowHeight + 10);
					int textW = board.textWidth(value) + 4;

					//editor focus
					if (i > 1) {
						// The comparisons are strict, so taps exactly on a box edge miss it.
						if (tx > x && tx < x + textW && ty > y && ty < y + rowHeight) {
							selectedColumn = i;
							// Field 3 opens edit mode only for kinds 2, 4 and 5, the kinds with a
							// pivot; fields 2 and 4 always open it.
							if (selectedColumn == 3) {
								if (kind == 2 || kind == 5 || kind == 4) {
									editMode = 1;
								}
							} else {
								editMode = 1;
							}

						}
					}

					//kind field
					else if (i == 1) {

						if (tx > x && tx < x + textW && ty > y && ty < y + rowHeight) {
							selectedColumn = i;
						}
					}

					//previous/next buttons
					else if (i == 0) {
						// These buttons wrap from 0 to 49 and back without skipping empty rows,
						// unlike key mode 0; an empty row then shows kind 0.
						if (tx > x + rowHeight + 10 && tx < x + rowHeight + 10 + 50 && ty > y && ty < y + rowHeight) {
							selectedColumn = i;
							selected -= 1;
							selected = selected < 0 ? entries.length - 1 : selected;
						}

						if (tx > x + rowHeight + 70 && tx < x + rowHeight + 70 + 50 && ty > y && ty < y + rowHeight) {
							selectedColumn = i;
							selected += 1;
							selected = selected > entries.length - 1 ? 0 : selected;
						}

					}
				}
			}

			else//editMode
			{
				int closeWidth = 50, closeHeight = 50;
				int margin = 20;

				int editX = selectedColumn == 2 ? entries[selected][4] : selectedColumn == 3 ? entries[selected][13] : view.screenWidth, editY = selectedColumn == 2 ? entries[selected][5] : selectedColumn == 3 ? entries[selected][14] : view.screenHeight;

				int bx = editX < (view.screenWidth >> 1) ? view.screenWidth - margin - closeWidth : margin;
				int by = editX < (view.screenHeight >> 1) ? view.screenHeight - margin - closeHeight : margin;

				// Only a tap inside the close button leaves edit mode.
				if (tx > bx && tx < bx + closeWidth && ty > by && ty < by + closeHeight) {
					editMode = 0;
				}

			}

		}

	}

	//draws entries in z order
	public final void drawRows(Graphics g, int rotation) {
		// Follows the list from head, so rows are drawn in ascending z and later rows paint over
		// earlier ones. Rows left out of the list are never drawn.
		for (int row = head; row >= 0; row = entries[row][17]) {

			switch (entries[row][3]) {
				case 1:
					board.drawSprite(g, entries[row][2], entries[row][4], entries[row][5], rotation, false);
					break;
				case 2:
					board.drawSprite(g, entries[row][1], entries[row][4], entries[row][5], rotation, false);
					break;
				case 3:
					board.drawSprite(g, entries[row][1], entries[row][4], entries[row][5], rotation, false);
					break;
				case 4:
					board.drawSprite(g, entries[row][1], entries[row][4], entries[row][5], rotation, false);
					break;
				case 5:
					board.drawSprite(g, entries[row][1], entries[row][4], entries[row][5], rotation, false);
					break;
				case 6:
					board.drawSprite(g, entries[row][2], entries[row][4], entries[row][5], rotation, false);
					break;
				case 7:
					board.drawLabel(g, entries[row][0], entries[row][4], entries[row][5], rotation, false);
					break;
			}
		}
	}

	//rebuilds the draw order list, ascending by z value
	private final void sortByPriority() {

		for (int i = 0; i < entries.length; i++) {
			// -2 marks a row as not yet linked; a row reaching the list gets a next index or -1.
			entries[i][17] = -2;
		}

		int value = 10000, row = 0, prev = -1;

		while (row >= 0) {

			// Each pass picks the unlinked non-empty row with the smallest z. The strict
			// comparison keeps the lowest index among equal z, and rows with z of 10000 or more
			// are never picked. With z values 5, 2, 5 in rows 0 to 2, the order is head 1, then 0,
			// then 2, and 2 ends the list.
			value = 10000;
			row = -1;

			for (int i = 0; i < entries.length; i++) {

				if (entries[i][17] == -2 && entries[i][3] > 0) {
					int current = entries[i][16];

					if (current < value) {
						row = i;
						value = current;
					}

				}
			}

			// A pass that finds no row leaves row at -1, which ends the loop.
			if (row >= 0) {
				if (prev < 0) {
					//first row
					head = row;
					prev = row;
					entries[row][17] = -1;
				} else {
					//link last
					entries[prev][17] = row;

					prev = row;
					entries[row][17] = -1;
				}
			}

		}

	}

	//tilt-driven forces
	private final void applyDrift() {
		// Turns the accelerometer samples into swing forces; runs before applyFriction within each
		// tick.
		for (int row = 0; row < entries.length; row++) {

			if (entries[row][3] != 0) {
				switch (entries[row][3]) {
					case 2: {
						// Shake is (7 * change) >> 6, so a change of 20 between samples gives 140
						// >> 6 = 2.
						int shake = 7 * Math.abs(accelerometer.sampleA - accelerometer.previousSampleA) >> 6;
						// Pushes the velocity further in its own direction by force * shake; a
						// velocity of 0 counts as negative.
						entries[row][9] += entries[row][9] > 0 ? entries[row][11] * shake : -entries[row][11] * shake;
						break;
					}
					case 4:
						// Target offset from tilt: with force 8 and sampleA 16, (8 * 16) >> 6 = 2,
						// giving a target of -2.
						entries[row][12] = -(entries[row][11] * accelerometer.sampleA >> 6);
						break;
				}
			}
		}

	}

	//releases entries hit at the pointer
	public final void releaseHits(int x, int y, int size) {
		// Pointer release: clears the hold flag of each held kind the pointer is still over. Kinds
		// 1 and 6 use column 8, and kind 5 uses column 15.
		for (int i = 0; i < entries.length; i++) {

			if (entries[i][3] != 0) {

				switch (entries[i][3]) {
					case 1:
						if (board.hitTest(x, y, false, entries[i][2], entries[i][4], entries[i][5], size)) {
							entries[i][8] = 0;
						}
						break;
					case 5: {
						// Kind 5 hit tests shift the pointer by the board's offsets for its column
						// 1 slot; markHits and updateMotion shift it the same way.
						int ox = board.offsets[entries[i][1]][0], oy = board.offsets[entries[i][1]][1];

						if (board.hitTest(x - ox, y - oy, false, entries[i][1], entries[i][4], entries[i][5], size)) {
							entries[i][15] = 0;
						}
						break;
					}
					case 6:
						if (board.hitTest(x, y, false, entries[i][2], entries[i][4], entries[i][5], size)) {
							entries[i][8] = 0;
						}
						break;
				}
			}
		}
	}

	/**
	 * Pointer drag from (x, y) by (dx, dy). It only moves rows that markHits marked as held.
	 */
	public final void updateMotion(int x, int y, int dx, int dy, int size) {
		boolean sorted = false;

		for (int i = 0; i < entries.length; i++) {

			if (entries[i][3] != 0) {

				switch (entries[i][3]) {
					case 1:
						if (entries[i][8] == 1) {
							//follow the pointer delta
							entries[i][4] += dx;
							entries[i][5] += dy;

							// z copies the new y, and the list is rebuilt once after the loop, not
							// once per row.
							if (entries[i][18] == 1) {
								//z follows y
								entries[i][16] = entries[i][5];
								sorted = true;
							}

							int top = entries[i][9], bottom = entries[i][10];
							// Leaving [top, bottom] clamps y to the nearer bound and drops the
							// hold, so the drag ends at the edge.
							if (entries[i][5] < top || entries[i][5] > bottom) {
								entries[i][5] = entries[i][5] < top ? top : bottom;
								entries[i][8] = 0;
							}

							refreshRow(i);

						}
						break;
					case 5:
						if (entries[i][15] == 1) {
							//vectors from the pivot to the old and new pointer
							int fromX = x - entries[i][13], fromY = y - entries[i][14], toX = (x + dx) - entries[i][13], toY = (y + dy) - entries[i][14];
							// Vectors run from the pivot to the old and the new pointer position.
							int fromLength = FixedMath.sqrt(fromX * fromX + fromY * fromY), toLength = FixedMath.sqrt(toX * toX + toY * toY);

							// Absolute values keep the product non-negative. For perpendicular
							// vectors such as (10, 0) and (0, 10) the numerator is 0, so cos256 is
							// 0. Zero-length vectors give 256, which means no turn.
							int cos256 = fromLength * toLength == 0 ? 256 : (256 * (Math.abs(fromX) * Math.abs(toX) + Math.abs(fromY) * Math.abs(toY))) / (fromLength * toLength);

							int degrees = FixedMath.arccos(cos256 < -255 ? -255 : cos256 > 255 ? 255 : cos256);
							// Sign of the cross product of (pivot - new) and (old - new). With the
							// pivot at (0, 0), old (10, 0) and new (10, 10) it is 100, so the turn
							// is +degrees.
							boolean counterClockwise = ((entries[i][13] - (x + dx)) * (y - (y + dy)) - (entries[i][14] - (y + dy)) * (x - (x + dx))) < 0;

							//rotation direction
							int turn = counterClockwise ? -degrees : degrees;

							entries[i][8] += turn;

							board.updateArc(entries[i][0], entries[i][1], entries[i][4], entries[i][5], entries[i][13], entries[i][14], entries[i][8]);

							int ox = board.offsets[entries[i][1]][0], oy = board.offsets[entries[i][1]][1];

							if (!board.hitTest(x + dx - ox, y + dy - oy, false, entries[i][1], entries[i][4], entries[i][5], size)) {
								//pointer left the sprite
								entries[i][15] = 0;
							}

							// The hold drops once the angle reaches plus or minus the limit in
							// column 11. The angle itself is not clamped here; applyFriction
							// swings it back once the row is not held.
							if (!(entries[i][8] > -entries[i][11] && entries[i][8] < entries[i][11])) {
								entries[i][15] = 0;//angle limit reached
							}
						}

						break;
					case 6:
						if (entries[i][8] == 1) {

							entries[i][4] += dx;
							entries[i][5] += dy;

							int top = entries[i][9], bottom = entries[i][10];
							if (entries[i][5] < top || entries[i][5] > bottom) {
								entries[i][5] = entries[i][5] < top ? top : bottom;
								entries[i][8] = 0;
							}

							refreshRow(i);

							//return speed from the distance to the destination point
							int distanceX = entries[i][12] - entries[i][4];
							int distanceY = entries[i][13] - entries[i][5];
							int distance = FixedMath.sqrt((distanceX * distanceX) + (distanceY * distanceY));

							// Return speed used later by moveTargets: with a distance of 100 and a
							// divisor of 4 it is 25. The divisor in column 14 must not be 0 for a
							// draggable kind 6 row.
							entries[i][15] = distance / entries[i][14];
						}
						break;
				}
			}
		}

		if (sorted) {
			sortByPriority();
		}
	}

	//swing damping
	private final void applyFriction() {
		// Swing integration: it derives an acceleration from the angle, updates the velocity, then
		// the angle, and redraws the arc.
		for (int row = 0; row < entries.length; row++) {

			if (entries[row][3] != 0) {

				switch (entries[row][3]) {

					case 2: {
						// The spring pulls toward angle 0. The acceleration is doubled when it
						// opposes the velocity, and a velocity that changes sign is zeroed. For
						// angle 40 and velocity 5: the acceleration is -10, the velocity becomes 5
						// - 20 = -15, it flipped so it becomes 0, and the angle stays 40. On the
						// next tick the velocity becomes -10 and the angle 30.
						entries[row][10] = -(entries[row][8] >> 2);

						int previous = entries[row][9];
						entries[row][9] += entries[row][9] * entries[row][10] < 0 ? 2 * entries[row][10] : entries[row][10];
						entries[row][9] = entries[row][9] * previous < 0 ? 0 : entries[row][9];

						entries[row][8] += entries[row][9];

						// Kinds 2 and 4 keep the angle at four times the drawn resolution, so the
						// arc receives angle >> 2.
						board.updateArc(entries[row][0], entries[row][1], entries[row][4], entries[row][5], entries[row][13], entries[row][14], entries[row][8] >> 2);

						break;
					}
					case 4: {
						// The spring pulls toward 4 * target, so angle >> 2 settles on the tilt
						// target set by applyDrift.
						entries[row][10] = -(entries[row][8] - 4 * entries[row][12] >> 4);

						int previous = entries[row][9];
						// Unlike kind 2, the full acceleration is added when it opposes the
						// velocity and half otherwise.
						entries[row][9] += entries[row][9] * entries[row][10] < 0 ? entries[row][10] : entries[row][10] >> 1;
						entries[row][9] = entries[row][9] * previous < 0 ? 0 : entries[row][9];

						entries[row][8] += entries[row][9];

						board.updateArc(entries[row][0], entries[row][1], entries[row][4], entries[row][5], entries[row][13], entries[row][14], entries[row][8] >> 2);

						break;
					}
					case 5:
						//only while not held
						if (entries[row][15] == 0) {
							entries[row][10] = -(entries[row][8] >> 2);

							int previous = entries[row][9];
							entries[row][9] += entries[row][9] * entries[row][10] < 0 ? entries[row][10] : entries[row][10] >> 1;
							entries[row][9] = entries[row][9] * previous < 0 ? 0 : entries[row][9];

							entries[row][8] += entries[row][9];

							// Kind 5 passes the angle unshifted, in the same units as the degrees
							// updateMotion adds.
							board.updateArc(entries[row][0], entries[row][1], entries[row][4], entries[row][5], entries[row][13], entries[row][14], entries[row][8]);

						}
						break;
				}
			}
		}
	}

	//grabs entries hit at the pointer
	public final void markHits(int x, int y, int size) {
		// Pointer press: sets the hold flag that updateMotion and applyFriction read, on every
		// entry of kind 1, 5 or 6 under the pointer, so overlapping entries are all grabbed.
		for (int i = 0; i < entries.length; i++) {

			if (entries[i][3] != 0) {

				switch (entries[i][3]) {
					case 1:
						if (board.hitTest(x, y, false, entries[i][2], entries[i][4], entries[i][5], size)) {
							entries[i][8] = 1;
						}
						break;
					case 5: {
						int ox = board.offsets[entries[i][1]][0], oy = board.offsets[entries[i][1]][1];

						if (board.hitTest(x - ox, y - oy, false, entries[i][1], entries[i][4], entries[i][5], size)) {
							entries[i][15] = 1;
						}
						break;
					}
					case 6:
						if (board.hitTest(x, y, false, entries[i][2], entries[i][4], entries[i][5], size)) {
							entries[i][8] = 1;
						}
						break;
				}
			}
		}
	}

	//rescales an entry by its y position
	private final void refreshRow(int row) {
		// The scale runs from rate at y = 0 up to 256 at the screen bottom. With rate 128 and y at
		// half the screen height, the value is 128 + 128 / 2 = 192.
		int rate = entries[row][11];
		// Width and height are read from the column 0 slot, while the scale is set on the slots in
		// columns 1 and 2.
		int w = board.getWidth(entries[row][0]), h = board.getHeight(entries[row][0]);

		int value = rate + ((256 - rate) * entries[row][5] / view.screenHeight);
		board.setSpriteScale(entries[row][1], entries[row][2], value, value);
		entries[row][6] = w;
		entries[row][7] = h;
	}

	/**
	 * Order matters: drift sets the velocities and targets that friction consumes in the same
	 * tick, and moveTargets runs last.
	 */
	public final void updatePhysics() {
		applyDrift();
		applyFriction();
		moveTargets();
	}

	/**
	 * Moves tilt-driven kind 3 rows and returns unheld kind 6 rows toward their destinations.
	 */
	private final void moveTargets() {
		for (int i = 0; i < entries.length; i++) {

			if (entries[i][3] != 0) {

				switch (entries[i][3]) {
					case 3: {
						//tilt moves the entry, kept on screen
						int dx = accelerometer.sampleA > 0 ? accelerometer.sampleA - 3 : 3 + accelerometer.sampleA;
						entries[i][4] += 10 * dx >> 5;
						// The two clamps keep the whole width on screen, so x stays within [w/2,
						// screenWidth - w/2].
						entries[i][4] = entries[i][4] < (entries[i][6] >> 1) ? entries[i][6] >> 1 : entries[i][4];
						entries[i][4] = entries[i][4] > (view.screenWidth - (entries[i][6] >> 1)) ? view.screenWidth - (entries[i][6] >> 1) : entries[i][4];

						int dy = accelerometer.sampleB > 0 ? accelerometer.sampleB - 3 : 3 + accelerometer.sampleB;
						entries[i][5] += 10 * dy >> 5;

						entries[i][5] = entries[i][5] < (entries[i][7] >> 1) ? entries[i][7] >> 1 : entries[i][5];
						entries[i][5] = entries[i][5] > (view.screenHeight - (entries[i][7] >> 1)) ? view.screenHeight - (entries[i][7] >> 1) : entries[i][5];

						break;
					}
					case 6:
						//attracted to the destination point while not held
						if (entries[i][8] == 0) {
							int distanceX = entries[i][12] - entries[i][4];
							int distanceY = entries[i][13] - entries[i][5];

							if (!(distanceX == 0 && distanceY == 0)) {

								int distance = FixedMath.sqrt((distanceX * distanceX) + (distanceY * distanceY));

								// The step is the return speed, capped at the remaining distance
								// so the entry does not pass the point.
								int distanceMatched = distance > entries[i][15] ? entries[i][15] : distance;

								int xMove = (distanceX * distanceMatched);
								int yMove = (distanceY * distanceMatched);

								// With offsets 30 and 40, a distance of 50 and a speed of 25, the
								// move is 750 / 50 = 15 and 1000 / 50 = 20. If neither step
								// reaches a whole pixel, for example with speed 0, the entry snaps
								// straight to the point.
								if (distance > 0 && (Math.abs(xMove) >= distance || Math.abs(yMove) >= distance)) {
									//move
									entries[i][4] += xMove / distance;
									entries[i][5] += yMove / distance;
								} else {
									//snap to the point
									entries[i][4] = entries[i][12];
									entries[i][5] = entries[i][13];
								}
							}

						}
						break;
				}
			}
		}
	}
}
