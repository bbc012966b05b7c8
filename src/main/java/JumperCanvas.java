/*
 * Runs an interactive scene on a canvas. The constructor builds the sensor, light, sound, dialog,
 * sprite and timeline helpers, loads the stored record and the scene, sets up a drop-in, and
 * starts a thread that draws a frame every FRAME_MS. Until the mover reports the drop-in finished,
 * frames only advance it. After that, each frame reads keys, asks the timeline whether its editor
 * is open, and steps physics only when it is not. Frame work and the pointer handlers both lock
 * the canvas, so a touch lands between frames.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class JumperCanvas extends KeyInputCanvas implements Runnable
{
	//scene table: kind, x, y, force or angle limit, pivot x, pivot y, scale rate, unused, z (below 0: its y), speed divisor
	static final int[][] SCENE = {
		{1, 60, 220, 0, 0, 0, 128, 0, -1, 0},//dragged, drawn larger lower down, z follows y
		{2, 120, 70, 4, 120, 20, 0, 0, -1, 0},//swings about (120, 20) when shaken
		{3, 120, 160, 0, 0, 0, 0, 0, -1, 0},//rolls with the tilt
		{4, 200, 240, 64, 200, 280, 0, 0, -1, 0},//leans with the tilt about (200, 280)
		{5, 70, 110, 45, 20, 110, 0, 0, -1, 0},//turned by dragging about (20, 110), within 45 degrees
		{6, 180, 150, 0, 0, 0, 200, 0, -1, 4},//dragged, springs back to its place
		{7, 120, 300, 0, 0, 0, 0, 0, -1, 0}//label
	};

	static final int FRAME_MS = 50;
	static final int FINGER = 6;

	boolean gameLoop = true;
	int screenWidth;
	int screenHeight;

	//keys of this frame, read by the timeline's editor
	boolean upPressed, downPressed, leftPressed, rightPressed, tickPressed, modePressed, togglePressed;

	int[][] scene;
	/**
	 * False during the drop-in: pointer events are dropped and keys are not read until the mover
	 * reports it finished.
	 */
	boolean settled;
	boolean editing;
	/**
	 * Previous pointer point; each drag passes it with the step since, so the timeline sees one
	 * small move per event.
	 */
	int lastX, lastY;

	AccelerometerReader accelerometer;
	BacklightKeeper backlight;
	AudioManager audio;
	DialogManager dialogs;
	SpriteBank board;
	Timeline timeline;
	SpriteMover mover;
	Thread thread;

	public JumperCanvas(Main main) {
		this.mainApp = main;
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();

		this.accelerometer = new AccelerometerReader(main);
		this.backlight = new BacklightKeeper(main);
		this.audio = new AudioManager(main, 1, 1);
		this.dialogs = new DialogManager(main, this);
		this.board = new SpriteBank();
		this.timeline = new Timeline(this, this.board, this.accelerometer);
		this.mover = new SpriteMover();
		this.mover.positions = new int[1][6];
		this.mover.targets = new int[1][7];
		this.mover.timestamps = new long[1][2];

		// Runs before timeline.load, which takes this.scene as the record leaves it.
		this.dialogs.loadRecord();
		this.timeline.load("/scene", this.scene);
		this.audio.loadSound(0, "/tap.wav");
		this.audio.playMusic(0, "/music.mid");

		//drop-in: the scene falls from a screen height above and bounces on its place
		this.mover.setPositionAndMotion(0, 0, -this.screenHeight, 0, 0, 0, 4);
		this.mover.setTarget(0, 0, 16, 4, 0, 0, 0);

		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void run() {
		Graphics g = getGraphics();

		while (this.gameLoop) {
			synchronized (this) {
				if (this.settled) {
					update();
					this.editing = this.timeline.isEditing();
					if (!this.editing) {
						this.timeline.updatePhysics();
					}
					// Cleared once the frame has used them, so a tap acts in one frame only.
					this.upPressed = this.downPressed = this.leftPressed = this.rightPressed = this.tickPressed = this.modePressed = this.togglePressed = false;
				} else {
					// The scene counts as settled only when updateAll returns 1; input is read
					// from the next frame on.
					this.settled = this.mover.updateAll() == 1;
				}

				g.setColor(0xffffff);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				g.translate(this.mover.positions[0][0], this.mover.positions[0][1]);
				this.timeline.drawRows(g, Sprite.TRANS_NONE);
				// Subtracting the current translation returns the origin to the screen corner
				// whatever drawRows left, so the editor overlay is not shifted.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				if (this.editing) {
					this.timeline.paint(g);
				}
			}
			flushGraphics();

			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void onKeysUpdated() {
		this.upPressed = this.upTapped;
		this.downPressed = this.downTapped;
		this.leftPressed = this.leftTapped;
		this.rightPressed = this.rightTapped;
		this.tickPressed = this.fireTapped;
		this.modePressed = this.hashTapped;
		this.togglePressed = this.starTapped;

		// Export works only from the editor and only where file connections exist.
		if (this.zeroTapped && this.editing && this.dialogs.hasFileConnection) {
			exportLayout();
		}
		if (this.softRightTapped) {
			exit();
		}
	}

	protected final synchronized void pointerPressed(int x, int y) {
		if (!this.settled) return;

		if (this.editing) {
			this.timeline.handlePointer(x, y);
		} else {
			this.timeline.markHits(x, y, FINGER);
			this.audio.playSound(0);
			this.audio.vibrate(30);
		}
		this.lastX = x;
		this.lastY = y;
	}

	protected final synchronized void pointerDragged(int x, int y) {
		if (!this.settled) return;

		this.timeline.updateMotion(this.lastX, this.lastY, x - this.lastX, y - this.lastY, FINGER);
		this.lastX = x;
		this.lastY = y;
	}

	protected final synchronized void pointerReleased(int x, int y) {
		if (!this.settled) return;

		this.timeline.releaseHits(x, y, FINGER);
	}

	//writes the layout to scene.dat on the first file system root
	private final void exportLayout() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// writeSave returns its stream, so the layout is written and closed in one step before
			// any file is touched.
			writeSave(new DataOutputStream(bytes)).close();
			// The file name is appended to the first root's name; an IOException is ignored and
			// the game keeps running.
			String root = (String) FileSystemRegistry.listRoots().nextElement();
			this.dialogs.saveFile(root + "scene.dat", bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	final void exit() {
		this.dialogs.saveRecord();
		this.gameLoop = false;
		this.backlight.running = false;
		this.accelerometer.running = false;
		this.audio.releaseAllSounds();
		this.audio.releaseMusic(0);
		this.timeline.releaseAll();
		this.mainApp.exit();
	}

	//the scene table as shipped
	public final void resetSave() {
		// A deep copy: editing a row of scene never changes SCENE, so calling this again restores
		// the shipped table.
		this.scene = new int[SCENE.length][];
		for (int i = 0; i < SCENE.length; i++) {
			this.scene[i] = new int[SCENE[i].length];
			System.arraycopy(SCENE[i], 0, this.scene[i], 0, SCENE[i].length);
		}
	}

	//the saved layout: each row's x, y, pivot x and pivot y
	public final void loadSave(DataInputStream in) throws IOException {
		// Starts from the shipped table, then reads four ints per row, in writeSave's order, into
		// columns 1, 2, 4 and 5. Seven rows make 112 bytes; a shorter stream ends in an
		// EOFException, and the later rows keep their shipped values.
		resetSave();
		for (int i = 0; i < this.scene.length; i++) {
			this.scene[i][1] = in.readInt();
			this.scene[i][2] = in.readInt();
			this.scene[i][4] = in.readInt();
			this.scene[i][5] = in.readInt();
		}
	}

	public final DataOutputStream writeSave(DataOutputStream out) throws IOException {
		// Rows come from the timeline's live entries, whose columns 4, 5, 13 and 14 hold what
		// loadSave puts back into scene columns 1, 2, 4 and 5.
		int[][] entries = this.timeline.entries;

		for (int i = 0; i < this.scene.length; i++) {
			out.writeInt(entries[i][4]);
			out.writeInt(entries[i][5]);
			out.writeInt(entries[i][13]);
			out.writeInt(entries[i][14]);
		}
		return out;
	}
}
