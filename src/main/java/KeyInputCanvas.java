/*
 * Turns raw key callbacks into per-poll button flags with auto-repeat. keyPressed and keyReleased
 * map each key code through keyToIndex to one of 19 rows in the shared keyStates table and set
 * that row's state. Each call to update runs pollKeys, which advances every row and sets the Down
 * flags. Only when some row produced an event does latchKeyEvents then set the Tapped flags and
 * call onKeysUpdated. A held key taps on its first poll, again after 600 ms, then every 70 ms.
 */
import javax.microedition.lcdui.game.GameCanvas;

public class KeyInputCanvas extends GameCanvas
{
	boolean fireTapped;
	boolean fireDown;
	boolean leftTapped;
	boolean leftDown;
	boolean downTapped = false;
	boolean downDown = false;
	boolean softLeftTapped;
	boolean softLeftDown;
	boolean hashTapped;
	boolean hashDown;
	boolean rightTapped = false;
	boolean rightDown = false;
	boolean upTapped;
	boolean upDown;
	boolean starTapped;
	boolean starDown;
	boolean softRightTapped = false;
	boolean softRightDown = false;
	boolean zeroTapped;
	boolean zeroDown;

	/**
	 * Slots: 0 soft left, 1 soft right, 2 up, 3 down, 4 left, 5 right, 6 fire, 7 a second fire
	 * key, 8 keeps 0.
	 */
	private int[] keyCodes;

	/**
	 * Rows: 0 soft left, 1 up, 2 soft right, 3 left, 4 down, 5 right, 6-14 keys 1-9, 15 star, 16
	 * zero, 17 hash, 18 fire. Columns: state, press time, time of last tap, interval before next
	 * tap. States: 0 idle, 1 released before any poll, 2 held, 3 release tap reported, 4 repeat
	 * tap fired this poll. Being static, all instances share it.
	 */
	private static int[][] keyStates = new int[19][4];
	protected Main mainApp;

	public KeyInputCanvas() {
		// Passing false leaves key events unsuppressed, so keyPressed and keyReleased are still
		// called; they are this class's only input.
		super(false);

		this.leftTapped = false;
		this.leftDown = false;
		this.softLeftTapped = false;
		this.softLeftDown = false;
		this.upTapped = false;
		this.upDown = false;
		this.fireTapped = false;
		this.fireDown = false;
		this.starTapped = false;
		this.starDown = false;
		this.zeroTapped = false;
		this.zeroDown = false;
		this.hashTapped = false;
		this.hashDown = false;

		setFullScreenMode(true);

		this.keyCodes = null;
		initKeyCodes();
	}

	/**
	 * Starts from default codes, then scans codes -127..126 and overwrites a slot with any code
	 * whose device key name matches, so a later matching code beats an earlier one.
	 */
	private final void initKeyCodes() {
		this.keyCodes = new int[9];

		for (int i = 0; i < this.keyCodes.length; i++) {
			this.keyCodes[i] = 0;
		}

		this.keyCodes[0] = -6;
		this.keyCodes[1] = -7;
		this.keyCodes[2] = UP;
		this.keyCodes[3] = DOWN;
		this.keyCodes[4] = LEFT;
		this.keyCodes[5] = RIGHT;
		this.keyCodes[6] = FIRE;
		this.keyCodes[7] = -127;
		this.keyCodes[7] = -5;

		for (int i = -127; i < 127; i++) {
			try {
				// Unknown codes make getKeyName throw, and a null name fails at indexOf; both are
				// caught below, leaving the slot as it was.
				String keyname = getKeyName(i);

				// Names with arrow glyphs are kept as they are; others are uppercased so "Soft1"
				// matches as "SOFT1".
				if ((keyname.indexOf("↑") <= -1) && (keyname.indexOf("↓") <= -1) && (keyname.indexOf("←") <= -1) && (keyname.indexOf("→") <= -1)) {
					keyname = keyname.toUpperCase();
				}
				// A soft key named with 1 or LEFT goes to slot 0, and one with 2 or RIGHT to slot
				// 1; continue stops it also being taken as a direction. A name with 3 goes to slot
				// 7 and still passes through the checks below.
				if ((keyname.indexOf("SOFT") > -1) || (keyname.indexOf("SELECTION") > -1) || (keyname.indexOf("ACTION") > -1)) {
					if ((keyname.indexOf("1") > -1) || (keyname.indexOf("LEFT") > -1)) {
						this.keyCodes[0] = i;
						continue;
					}
					if ((keyname.indexOf("2") > -1) || (keyname.indexOf("RIGHT") > -1)) {
						this.keyCodes[1] = i;
						continue;
					}
					if (keyname.indexOf("3") > -1) {
						this.keyCodes[7] = i;
					}
				}
				if ((keyname.indexOf("UP") > -1) || (keyname.indexOf("↑") > -1)) {
					this.keyCodes[2] = i;
				}
				if ((keyname.indexOf("DOWN") > -1) || (keyname.indexOf("↓") > -1)) {
					this.keyCodes[3] = i;
				}
				if ((keyname.indexOf("LEFT") > -1) || (keyname.indexOf("←") > -1)) {
					this.keyCodes[4] = i;
				}
				if ((keyname.indexOf("RIGHT") > -1) || (keyname.indexOf("→") > -1)) {
					this.keyCodes[5] = i;
				}
				if ((keyname.indexOf("SELECT") > -1) || (keyname.indexOf("FIRE") > -1) || (keyname.indexOf("OK") > -1)) {
					this.keyCodes[6] = i;
				}

			} catch (NullPointerException ex) {

			} catch (IllegalArgumentException ex) {

			}
		}
	}

	@Override
	public void hideNotify() {
		super.hideNotify();
		clearKeyStates();
	}

	/**
	 * Returns the row for a key code, or keyStates.length (19) when nothing matches, which the
	 * callers' range checks drop. Later checks override earlier ones: keyCodes slot, then digits,
	 * star, pound, then the device's game-action codes.
	 */
	private final int keyToIndex(int key) {
		int index = keyStates.length;
		int slot = this.keyCodes.length;

		for (int i = 0; i < this.keyCodes.length; i++) {
			if (key == this.keyCodes[i]) {
				slot = i;
			}
		}

		if (slot != this.keyCodes.length) {
			switch (slot) {
			case 0:
				index = 0;
				break;
			case 1:
				index = 2;
				break;
			case 3:
				index = 4;
				break;
			case 2:
				index = 1;
				break;
			case 5:
				index = 5;
				break;
			case 4:
				index = 3;
				break;
			case 6:
			case 7:
			case 8:
				index = 18;
				break;
			}
		}

		// KEY_NUM0 maps to 16 and KEY_NUM1..KEY_NUM9 to 6..14; e.g. KEY_NUM5 gives 6 + 4 = 10,
		// which polls as fire.
		if ((key < KEY_NUM0) || (key > KEY_NUM9)) {
		} else
			switch (key) {
			case KEY_NUM0:
				index = 16;
				break;
			default:
				index = 6 + key - KEY_NUM1;
			}

		if (key == KEY_STAR) {
			index = 15;
		}

		if (key == KEY_POUND) {
			index = 17;
		}

		if (key == getKeyCode(UP)) {
			index = 1;
		}
		if (key == getKeyCode(DOWN)) {
			index = 4;
		}
		if (key == getKeyCode(LEFT)) {
			index = 3;
		}
		if (key == getKeyCode(RIGHT)) {
			index = 5;
		}
		if (key == getKeyCode(FIRE)) {
			index = 18;
		}

		return index;
	}

	protected final void keyPressed(int key) {
		int index = keyToIndex(key);

		if ((index >= 0) && (index < keyStates.length)) {
			// Zeroing columns 2 and 3 makes the next poll treat this as a fresh press and tap at
			// once.
			keyStates[index][0] = 2;
			keyStates[index][1] = ((int) (0x7FFFFFFF & System.currentTimeMillis()));
			keyStates[index][2] = 0;
			keyStates[index][3] = 0;
		}
	}

	protected final void keyReleased(int key) {
		int index = keyToIndex(key);

		// Column 2 still 0 means no poll has seen this press, so state 1 keeps its tap for the
		// next poll; otherwise the press already tapped and the row just goes idle.
		if ((index >= 0) && (index < keyStates.length))
			if (keyStates[index][2] == 0)
				keyStates[index][0] = 1;
			else
				keyStates[index][0] = 0;
	}

	/**
	 * Clears every flag, advances each row and sets Down for every non-idle row. Returns true when
	 * a row was released unseen or fired a tap on this poll.
	 */
	private final boolean pollKeys() {
		boolean keyStatesChanged = false;

		this.downTapped = false;
		this.downDown = false;
		this.rightTapped = false;
		this.rightDown = false;
		this.softRightTapped = false;
		this.softRightDown = false;
		this.leftTapped = false;
		this.leftDown = false;
		this.softLeftTapped = false;
		this.softLeftDown = false;
		this.upTapped = false;
		this.upDown = false;
		this.fireTapped = false;
		this.fireDown = false;
		this.starTapped = false;
		this.starDown = false;
		this.zeroTapped = false;
		this.zeroDown = false;
		this.hashTapped = false;
		this.hashDown = false;

		// Masked to 31 bits so the millisecond clock fits a non-negative int.
		int time = (int) (0x7FFFFFFF & System.currentTimeMillis());

		for (int i = 0; i < keyStates.length; i++) {
			switch (keyStates[i][0]) {
			case 0:
				// Idle keys set no flags
				continue;
			case 1:
				keyStatesChanged = true;
				keyStates[i][0] = 3;

				break;
			case 2:
				// With the interval at 0 the first poll always fires; the interval then becomes
				// 600 ms, and 70 ms after each repeat. So there is a tap on the first poll,
				// another on the first poll more than 600 ms later, then one each 70 ms.
				if (time - keyStates[i][2] > keyStates[i][3]) {
					keyStatesChanged = true;

					if (keyStates[i][2] == 0)
						keyStates[i][3] = 600;
					else {
						keyStates[i][3] = 70;
					}

					keyStates[i][2] = time;
					keyStates[i][0] = 4;
				}
				break;
			// A release tap is reported for exactly one poll, then the row goes idle.
			case 3:
				keyStates[i][0] = 0;

				break;
			// State 4 lasts one poll, so the repeat is latched as a tap, then the row drops back
			// to held.
			case 4:
				keyStates[i][0] = 2;
			}

			// Digit rows double as directions: keys 1, 3, 7 and 9 set two diagonal flags, 2, 4, 6
			// and 8 one direction, and 5 fire.
			switch (i) {
			case 0:
				this.softLeftDown = true;

				break;
			case 1:
			case 7:
				this.upDown = true;

				break;
			case 2:
				this.softRightDown = true;

				break;
			case 3:
			case 9:
				this.leftDown = true;

				break;
			case 4:
			case 13:
				this.downDown = true;

				break;
			case 5:
			case 11:
				this.rightDown = true;

				break;
			case 6:
				this.leftDown = true;
				this.upDown = true;

				break;
			case 8:
				this.rightDown = true;
				this.upDown = true;

				break;
			case 12:
				this.downDown = true;
				this.leftDown = true;

				break;
			case 14:
				this.rightDown = true;
				this.downDown = true;

				break;
			case 10:
			case 18:
				this.fireDown = true;

				break;
			case 15:
				this.starDown = true;

				break;
			case 16:
				this.zeroDown = true;

				break;
			case 17:
				this.hashDown = true;
			}
		}

		return keyStatesChanged;
	}

	protected void onKeysUpdated() {
		if (this.softLeftTapped)
			;
		if (this.softRightTapped)
			;
		if (this.leftTapped)
			;
		if (this.rightTapped)
			;
		if (this.downTapped)
			;
		if (this.upTapped)
			;
		if (this.fireTapped)
			;
		if (this.starTapped)
			;
		if (this.zeroTapped)
			;
		if (this.hashTapped) {
			;
		}

		if (this.softLeftDown)
			;
		if (this.softRightDown)
			;
		if (this.leftDown)
			;
		if (this.rightDown)
			;
		if (this.downDown)
			;
		if (this.upDown)
			;
		if (this.fireDown)
			;
		if (this.starDown)
			;
		if (this.zeroDown)
			;
		if (this.hashDown)
			;
	}

	/**
	 * Only states 3 and 4, set by the same poll, raise Tapped flags, using the same row-to-button
	 * mapping as pollKeys.
	 */
	private final void latchKeyEvents() {
		for (int i = 0; i < keyStates.length; i++)
			if (keyStates[i][0] > 2) {
				switch (i) {
				case 0:
					this.softLeftTapped = true;

					break;
				case 1:
				case 7:
					this.upTapped = true;

					break;
				case 2:
					this.softRightTapped = true;

					break;
				case 3:
				case 9:
					this.leftTapped = true;

					break;
				case 4:
				case 13:
					this.downTapped = true;

					break;
				case 5:
				case 11:
					this.rightTapped = true;

					break;
				case 6:
					this.leftTapped = true;
					this.upTapped = true;

					break;
				case 8:
					this.rightTapped = true;
					this.upTapped = true;

					break;
				case 12:
					this.downTapped = true;
					this.leftTapped = true;

					break;
				case 14:
					this.rightTapped = true;
					this.downTapped = true;

					break;
				case 10:
				case 18:
					this.fireTapped = true;

					break;
				case 15:
					this.starTapped = true;

					break;
				case 16:
					this.zeroTapped = true;

					break;
				case 17:
					this.hashTapped = true;
				}
			}

		// Runs only on polls where some row changed, with both Down and Tapped flags already set.
		onKeysUpdated();
	}

	public final void update() {
		// When nothing changed, the Tapped flags stay false as pollKeys left them and
		// onKeysUpdated is skipped.
		if (pollKeys())
			latchKeyEvents();
	}

	/**
	 * Only the state column is reset; keyPressed rewrites the timing columns on the next press.
	 */
	public final void clearKeyStates() {
		for (int i = 0; i < keyStates.length; i++)
			keyStates[i][0] = 0;
	}

	@Override
	public void showNotify() {
		super.showNotify();
	}
}
