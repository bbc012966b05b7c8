/**
 * Rows: positions {x, y, vx, vy, ax, ay}, targets {swing x, swing y, crossings needed, crossings
 * so far, target x, target y, reached}, timestamps {wait ms, wait start}. Rows need at least 6, 7
 * and 2 entries; out-of-range IDs are ignored.
 */
public final class SpriteMover
{
	int[][] positions;
	int[][] targets;
	long[][] timestamps;

	public void setMotion(int spriteID, int spd_x, int spd_y, int acc_x, int acc_y) {
		// Set Motion

		if (this.positions == null) return;

		if ((this.positions.length > spriteID) && (spriteID >= 0)) {
			// Motion speed and acceleration per tick

			this.positions[spriteID][2] = spd_x;
			this.positions[spriteID][3] = spd_y;
			this.positions[spriteID][4] = acc_x;
			this.positions[spriteID][5] = acc_y;
		}
	}

	public void setPositionAndMotion(int spriteID, int pos_x, int pos_y, int spd_x, int spd_y, int acc_x, int acc_y) {
		// Set Position And Motion

		// If this position entry is not valid, return

		if (this.positions == null) return;

		if ((this.positions.length > spriteID) && (spriteID >= 0)) {
			// Sprite position

			this.positions[spriteID][0] = pos_x;
			this.positions[spriteID][1] = pos_y;

			// Motion speed and acceleration per tick

			this.positions[spriteID][2] = spd_x;
			this.positions[spriteID][3] = spd_y;
			this.positions[spriteID][4] = acc_x;
			this.positions[spriteID][5] = acc_y;
		}
	}

	public void setTarget(int spriteID, int spd_x, int spd_y, int repeats, int tar_x, int tar_y, int wait_ms) {
		// Set target and spec

		// If this target entry is not valid, return

		if ((this.targets == null) || (this.timestamps == null)) return;

		if ((this.targets.length <= spriteID) || (this.timestamps.length <= spriteID) || (spriteID < 0)) return;

		// Acceleration magnitude applied when crossing an axis

		this.targets[spriteID][0] = spd_x;
		this.targets[spriteID][1] = spd_y;

		// Number of axis crossings before the target may be taken

		this.targets[spriteID][2] = repeats;

		// Crossings made so far
		this.targets[spriteID][3] = 0;

		// Target position

		this.targets[spriteID][4] = tar_x;
		this.targets[spriteID][5] = tar_y;

		// Target reached - BOOL

		this.targets[spriteID][6] = 0;

		// Time to wait in ms

		this.timestamps[spriteID][0] = wait_ms;

		// System Time of last wait start

		this.timestamps[spriteID][1] = System.currentTimeMillis();
	}

	public void step(int[] moving) {
		// Make single step...

		// If there are no sprite positions entries, return

		if (this.positions == null) return;

		// If a flag array is given but its length does not match the sprite count, return

		if ((moving != null) && (moving.length != this.positions.length)) return;

		// Position moves by the old speed, then speed by acceleration: x 0, vx 2, ax 1 gives x 2,
		// then 5, then 9.
		for (int i = 0; i < this.positions.length; i++) {
			// If there is no flag array, OR
			// the flag for this sprite is set

			if ((moving == null) || (moving[i] != 0)) {
				// Move - (add speed and accel to each position)

				this.positions[i][0] += this.positions[i][2];
				this.positions[i][2] += this.positions[i][4];
				this.positions[i][1] += this.positions[i][3];
				this.positions[i][3] += this.positions[i][5];
			}
		}
	}

	public int updateAll() {
		// Move all sprites, swing them back when they cross an axis and snap them onto their targets...
		// Returns 1 when every target is reached, 0 otherwise, 2 on invalid state

		// If any of the tables is missing, return

		if ((this.positions == null) || (this.targets == null) || (this.timestamps == null)) return 2;

		// Tables of different lengths return 2 before anything moves.
		if ((this.positions.length != this.targets.length) || (this.positions.length != this.timestamps.length)) return 2;

		int[][] last = new int[this.positions.length][2];

		for (int entry = 0; entry < last.length; entry++) {
			// Record the last position

			last[entry][0] = this.positions[entry][0];
			last[entry][1] = this.positions[entry][1];

			// The wait counts from setTarget; once it has passed, the sprite moves on every call.
			if (System.currentTimeMillis() - this.timestamps[entry][1] >= this.timestamps[entry][0]) {
				// Accelerate and move

				this.positions[entry][0] += this.positions[entry][2];
				this.positions[entry][2] += this.positions[entry][4];

				this.positions[entry][1] += this.positions[entry][3];
				this.positions[entry][3] += this.positions[entry][5];
			}

			// Crossing zero flips that axis's acceleration toward zero, so the sprite swings
			// around the origin. A move ending on zero counts; one starting at exactly zero does
			// not. Each axis counts separately, so a diagonal pass can add two.
			if ((last[entry][0] < 0) && (this.positions[entry][0] >= 0)) {
				this.targets[entry][3] += 1;

				this.positions[entry][4] = (-this.targets[entry][0]);
				this.positions[entry][2] += this.positions[entry][4];
			}
			if ((last[entry][0] > 0) && (this.positions[entry][0] <= 0)) {
				this.targets[entry][3] += 1;

				this.positions[entry][4] = this.targets[entry][0];
				this.positions[entry][2] += this.positions[entry][4];
			}
			if ((last[entry][1] < 0) && (this.positions[entry][1] >= 0)) {
				this.targets[entry][3] += 1;

				this.positions[entry][5] = (-this.targets[entry][1]);
				this.positions[entry][3] += this.positions[entry][5];
			}
			if ((last[entry][1] > 0) && (this.positions[entry][1] <= 0)) {
				this.targets[entry][3] += 1;

				this.positions[entry][5] = this.targets[entry][1];
				this.positions[entry][3] += this.positions[entry][5];
			}

			if (this.targets[entry][3] >= this.targets[entry][2]) {
				// Cross-multiplied slope test: equal products put the target on the line through
				// the last and new positions, e.g. last (0,0), new (4,2), target (2,1) gives 1*4
				// == 2*2. The distance tests keep it within one step on each axis.
				int numerator = (this.targets[entry][5] - last[entry][1]) * (this.positions[entry][0] - last[entry][0]);

				int denominator = (this.targets[entry][4] - last[entry][0]) * (this.positions[entry][1] - last[entry][1]);

				// Snap to the target if it lies on the segment just travelled
				if ((numerator == denominator) && (Math.abs(this.targets[entry][4] - last[entry][0]) <= Math.abs(this.positions[entry][0] - last[entry][0]) && (Math.abs(this.targets[entry][5] - last[entry][1]) <= Math.abs(this.positions[entry][1] - last[entry][1])))) {
					this.positions[entry][0] = this.targets[entry][4];
					this.positions[entry][1] = this.targets[entry][5];

					this.positions[entry][2] = 0;
					this.positions[entry][3] = 0;

					this.positions[entry][4] = 0;
					this.positions[entry][5] = 0;

					// The reached flag stays 1 until setTarget is called again, whatever the
					// motion does afterwards.
					this.targets[entry][6] = 1;
				}
			}
		}

		// With no sprites nothing is unreached, so 1 is returned.
		boolean targetsReached = true;

		for (int entry = 0; entry < last.length; entry++) {
			if (this.targets[entry][6] == 0) targetsReached = false;
		}

		return targetsReached ? 1 : 0;
	}
}
