/*
 * Starts the game under MicroEmulator's headless runner with the accelerometer property at rest
 * and waits for the canvas to finish its drop-in. The tests then check, through the canvas's
 * fields, dragging, turning, tilting, key mapping, the editor, saving and exporting. Timing tests
 * sleep whole frames so the frame thread can act. Others hold the canvas lock so the thread cannot
 * step between their calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

//the game as MicroEmulator's Headless runs it, on the large device
public class GameTest {

	JumperCanvas canvas;

	@Before
	public void start() throws Exception {
		System.setProperty("accelerometer", "0,0,0");
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
				"--impl", "org.microemu.cldc.file.FileSystem", "--quiet", "Main" });
		canvas = running();
	}

	@After
	public void stop() {
		if (canvas.gameLoop) {
			canvas.exit();
		}
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static JumperCanvas running() throws InterruptedException {
		for (int i = 0; i < 100 && !(current() instanceof JumperCanvas && ((JumperCanvas) current()).settled); i++) {
			Thread.sleep(50);
		}
		return (JumperCanvas) current();
	}

	void tap(int key) throws InterruptedException {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		// Three frames let the frame thread read the tap and act on it.
		Thread.sleep(3 * JumperCanvas.FRAME_MS);
	}

	static Displayable shown() throws InterruptedException {
		Thread.sleep(100);
		return current();
	}

	void drag(int[][] path) {
		// Holding the lock keeps the frame thread out until the release, so the whole gesture
		// happens between two frames.
		synchronized (canvas) {
			canvas.pointerPressed(path[0][0], path[0][1]);
			for (int i = 1; i < path.length; i++) {
				canvas.pointerDragged(path[i][0], path[i][1]);
			}
			canvas.pointerReleased(path[path.length - 1][0], path[path.length - 1][1]);
		}
	}

	@Test
	public void startsWithTheSceneAndSettlesAfterTheDropIn() {
		int[][] entries = canvas.timeline.entries;
		assertTrue(canvas.settled);
		assertEquals(240, canvas.screenWidth);
		assertEquals(320, canvas.screenHeight);
		assertEquals(0, canvas.mover.positions[0][1]);
		for (int row = 0; row < 7; row++) {
			assertEquals(row + 1, entries[row][3]);
		}
		assertTrue(canvas.accelerometer.sensorsAvailable);

		//a drop-in along the diagonal crosses both axes in one step
		SpriteMover mover = canvas.mover;
		mover.setPositionAndMotion(0, -64, -64, 0, 0, 4, 4);
		mover.setTarget(0, 16, 16, 3, 0, 0, 0);
		int settled = 0;
		for (int i = 0; i < 200 && settled != 1; i++) {
			settled = mover.updateAll();
		}
		assertEquals(1, settled);
		assertEquals(0, mover.positions[0][0]);
	}

	@Test
	public void dragMovesAndRescalesKindOneAndKindSixSpringsBack() throws InterruptedException {
		int[][] entries = canvas.timeline.entries;
		int width = canvas.board.getWidth(entries[0][2]);
		drag(new int[][] { { 60, 220 }, { 60, 240 }, { 62, 260 } });
		assertEquals(62, entries[0][4]);
		assertEquals(260, entries[0][5]);
		// Column 16 is z. Kind 1's row has z -1, so its z follows its y to 260, and its slot is
		// rescaled wider lower down.
		assertEquals(260, entries[0][16]);
		assertTrue(canvas.board.getWidth(entries[0][2]) > width);
		assertEquals(0, entries[0][8]);

		drag(new int[][] { { 180, 150 }, { 160, 150 }, { 140, 170 } });
		assertEquals(140, entries[5][4]);
		Thread.sleep(20 * JumperCanvas.FRAME_MS);
		assertEquals(180, entries[5][4]);
		assertEquals(150, entries[5][5]);

		// Under the lock exactly one physics step follows the drag, and that one step does not
		// bring kind 6 back to its place.
		synchronized (canvas) {
			drag(new int[][] { { 180, 150 }, { 200, 170 } });
			canvas.timeline.updatePhysics();
			assertTrue(entries[5][4] > 180 && entries[5][5] > 150);
		}
	}

	@Test
	public void kindFiveTurnsAboutItsPivotAndStopsAtItsLimit() {
		int[][] entries = canvas.timeline.entries;
		synchronized (canvas) {
			canvas.pointerPressed(70, 110);
			// Column 15 is 1 while the entry is grabbed.
			assertEquals(1, entries[4][15]);
			int angle = 0;
			// Drags along a circle of radius 50 about the pivot (20, 110) in 10-degree steps; each
			// step must raise the angle in column 8 until the grab ends.
			for (int degrees = 10; entries[4][15] == 1; degrees += 10) {
				canvas.pointerDragged(20 + (int) (50 * Math.cos(Math.toRadians(degrees))), 110 + (int) (50 * Math.sin(Math.toRadians(degrees))));
				assertTrue(entries[4][8] > angle);
				angle = entries[4][8];
			}
			// The angle ends between 45 and 59 degrees, and turning downward about the pivot gives
			// a positive y offset.
			assertTrue(angle >= 45 && angle < 60);
			assertTrue(canvas.board.offsets[entries[4][1]][1] > 0);
			canvas.pointerDragged(20, 160);
			assertEquals(angle, entries[4][8]);

			canvas.pointerReleased(20, 160);
			int[] offset = canvas.board.offsets[entries[4][1]];
			// Pressing where the turned sprite is now drawn grabs it again; dragging onto the
			// pivot itself ends the grab.
			canvas.pointerPressed(70 + offset[0], 110 + offset[1]);
			assertEquals(1, entries[4][15]);
			canvas.pointerDragged(20, 110);
			assertEquals(0, entries[4][15]);
		}
	}

	@Test
	public void spritesScaleByYTurnAboutAPivotAndHitWithAFinger() {
		SpriteBank board = canvas.board;
		int[][] entries = canvas.timeline.entries;
		//kind 1, 40 pixels wide, at y 220 of 320 with a rate of 128
		assertEquals(40 * (128 + 128 * 220 / 320) >> 8, board.getWidth(entries[0][2]));
		synchronized (canvas) {
			//kind 5, 60x16 at (70, 110), turned 90 degrees about (20, 110): upright, centred at (20, 160)
			int slot = entries[4][1];
			// At 90 degrees cos is 0 and sin is 256, so the size becomes 16 by 60. The offsets are
			// 0 + 20 - 70 = -50 across and (50 × 256 >> 8) = 50 down.
			board.updateArc(entries[4][0], slot, 70, 110, 20, 110, 90);
			assertEquals(16, board.getWidth(slot));
			assertEquals(60, board.getHeight(slot));
			assertEquals(-50, board.offsets[slot][0]);
			assertEquals(50, board.offsets[slot][1]);
			assertEquals(board.slotData[entries[4][0]][0], board.slotData[slot][0]);
			assertEquals(board.slotData[entries[4][0]][0], board.slotData[slot][16 * 60 - 1]);
			// Half sizes 8 and 30 plus the finger's 6 reach 14 and 36 pixels: points at exactly 14
			// and 36 hit, while 15 and 37 miss.
			assertTrue(board.hitTest(20 + 8 + 6, 160 - 30 - 6, false, slot, 20, 160, 6));
			assertFalse(board.hitTest(20 + 8 + 7, 160, false, slot, 20, 160, 6));
			assertFalse(board.hitTest(20, 160 + 30 + 7, false, slot, 20, 160, 6));
		}
		assertEquals(12, FixedMath.sqrt(144));
		assertEquals(12, FixedMath.sqrt(168));
		assertEquals(46340, FixedMath.sqrt(Integer.MAX_VALUE));
		assertEquals(0, FixedMath.arccos(256));
		// cos 5° × 256 ≈ 255.03 still reaches 255, but cos 6° × 256 ≈ 254.6 does not, so the
		// search stops at 5.
		assertEquals(5, FixedMath.arccos(255));
		assertEquals(60, FixedMath.arccos(128));
		assertEquals(174, FixedMath.arccos(-255));
	}

	@Test
	public void tiltRollsAndLeansAndAShakeSwings() throws InterruptedException {
		int[][] entries = canvas.timeline.entries;
		assertEquals(0, entries[1][8]);
		System.setProperty("accelerometer", "0,40,0");
		Thread.sleep(30 * JumperCanvas.FRAME_MS);
		// Kind 3 rolls until it rests at x 228, 12 short of the right edge. Kind 4 leans to a
		// negative angle, with its drawing offset to the left.
		assertEquals(240 - 12, entries[2][4]);
		assertTrue(entries[3][8] < 0);
		assertTrue(canvas.board.offsets[entries[3][1]][0] < 0);

		int swing = 0;
		for (int i = 0; i < 10; i++) {
			System.setProperty("accelerometer", i % 2 == 0 ? "0,-40,0" : "0,40,0");
			Thread.sleep(3 * JumperCanvas.FRAME_MS);
			swing = Math.max(swing, Math.abs(entries[1][8]));
		}
		assertTrue(swing > 0);
	}

	@Test
	public void keysSetTheFlagsOfTheKeyTheyAre() throws InterruptedException {
		// The frame thread is stopped and joined, so update runs only from here and nothing clears
		// the pressed flags between calls.
		canvas.gameLoop = false;
		canvas.thread.join();
		canvas.clearKeyStates();

		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
		canvas.update();
		assertTrue(canvas.upTapped && canvas.upPressed);
		assertFalse(canvas.softRightTapped || canvas.leftTapped || canvas.downTapped);

		canvas.keyPressed('4');
		canvas.keyReleased('4');
		canvas.update();
		assertTrue(canvas.leftTapped && canvas.leftPressed);
		assertFalse(canvas.downTapped || canvas.upTapped);

		canvas.keyPressed('1');
		canvas.keyReleased('1');
		canvas.update();
		assertTrue(canvas.upTapped && canvas.leftTapped);
		assertFalse(canvas.softRightTapped || canvas.downTapped);

		// A held key taps on the first update only, stays down, and taps again once held past 650
		// ms.
		canvas.keyPressed('9');
		canvas.update();
		assertTrue(canvas.downTapped && canvas.rightTapped);
		canvas.update();
		assertFalse(canvas.downTapped);
		assertTrue(canvas.downDown && canvas.rightDown);
		Thread.sleep(650);
		canvas.update();
		assertTrue(canvas.downTapped && canvas.rightTapped);
		canvas.keyReleased('9');

		//a phone that names its soft keys left and right, and its arrows with triangles
		KeyInputCanvas named = new KeyInputCanvas() {
			public String getKeyName(int key) {
				return key == -7 ? "Right soft key" : key == getKeyCode(RIGHT) ? "\u25b6" : super.getKeyName(key);
			}
		};
		named.keyPressed(-7);
		named.keyReleased(-7);
		named.update();
		assertTrue(named.softRightTapped);
		assertFalse(named.rightTapped);
	}

	static int place(Timeline timeline, int row) {
		int place = 0;
		// Counts links from the head along column 17 to the row, giving its place in the draw
		// order.
		for (int r = timeline.head; r != row; r = timeline.entries[r][17]) {
			place++;
		}
		return place;
	}

	@Test
	public void editorPausesStepsEditsTicksAndResumes() throws InterruptedException {
		Timeline timeline = canvas.timeline;
		int[][] entries = timeline.entries;
		tap('*');
		assertTrue(canvas.editing);

		//the inspector's next button, then the keys past both ends of the table
		int rowHeight = canvas.board.fontHeight() + 4;
		synchronized (canvas) {
			canvas.pointerPressed(20 + rowHeight + 71, 21);
		}
		assertEquals(1, timeline.selected);
		// Up from 1 gives 0 and then wraps to 6; down from 6 wraps to 0; key 2 twice goes 0, 6, 5.
		tap(canvas.getKeyCode(Canvas.UP));
		tap(canvas.getKeyCode(Canvas.UP));
		assertEquals(6, timeline.selected);
		tap(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(0, timeline.selected);
		tap('2');
		tap('2');
		assertEquals(5, timeline.selected);

		//mode 1 moves the selected entry, mode 3 changes its z and the draw order with it
		tap('#');
		tap(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(181, entries[5][4]);
		tap('#');
		tap('#');
		assertTrue(place(timeline, 5) < place(timeline, 2));
		for (int i = 0; i < 11; i++) {
			// Eleven taps in mode 3 raise z from 150 to 161, past row 2's 160, which moves row 5
			// after it in the draw order.
			tap('6');
		}
		assertEquals(161, entries[5][16]);
		assertTrue(place(timeline, 5) > place(timeline, 2));

		//the tick key steps the paused scene once
		System.setProperty("accelerometer", "0,40,0");
		Thread.sleep(4 * JumperCanvas.FRAME_MS);
		int x = entries[2][4];
		tap(canvas.getKeyCode(Canvas.FIRE));
		// One tick steps the paused scene once, moving kind 3 by 11 under this tilt.
		assertEquals(x + 11, entries[2][4]);

		tap('*');
		assertFalse(canvas.editing);
		Thread.sleep(4 * JumperCanvas.FRAME_MS);
		assertTrue(entries[2][4] > x + 11);
	}

	@Test
	public void theLayoutSurvivesARestart() throws InterruptedException {
		tap('*');
		// Three 8s select row 3 (kind 4). In mode 1, key 6 moves its x from 200 to 201; in mode 2,
		// key 2 moves its pivot y from 280 to 279.
		tap('8');
		tap('8');
		tap('8');
		tap('#');
		tap('6');
		tap('#');
		tap('2');
		tap(-7);
		assertFalse(canvas.gameLoop);

		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		canvas = running();
		assertEquals(201, canvas.timeline.entries[3][4]);
		assertEquals(279, canvas.timeline.entries[3][14]);
		assertEquals(60, canvas.timeline.entries[0][4]);
	}

	@Test
	public void exportWritesTheLayoutAndTheFormsGoBackToTheCanvas() throws InterruptedException {
		tap('*');
		canvas.keyPressed('0');
		Thread.sleep(1000);
		Form saved = (Form) current();
		assertEquals("File Saved", saved.getTitle());
		//the key still held as the canvas was left does not repeat the export
		Thread.sleep(1000);
		assertEquals(saved, current());
		canvas.keyReleased('0');
		File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/scene.dat");
		File e = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/scene.dat");
		// Seven rows of four 4-byte ints make 112 bytes, on whichever root the emulator lists
		// first.
		assertEquals(7 * 4 * 4, c.exists() ? c.length() : e.length());

		DialogManager dialogs = canvas.dialogs;
		// Cancel on the saved form, and OK or cancel on a confirm form, each return to the canvas.
		dialogs.commandAction(dialogs.cancelCommand, saved);
		assertEquals(canvas, shown());
		dialogs.showConfirmForm("Reset", "Reset the layout?", "");
		assertNotEquals(canvas, shown());
		dialogs.commandAction(dialogs.okCommand, current());
		assertEquals(canvas, shown());
		dialogs.showConfirmForm("Reset", "Reset the layout?", "");
		dialogs.commandAction(dialogs.cancelCommand, shown());
		assertEquals(canvas, shown());
	}
}
