public final class FixedMath
{
	//integer square root, rounded down
	public static final int sqrt(int value) {
		int root = 0;

		for (int bit = 1 << 15; bit > 0; bit >>= 1) {
			// Bits from 2^15 down; the long product keeps (root + bit)^2 from overflowing near
			// 46340.
			if ((long) (root + bit) * (root + bit) <= value) {
				root += bit;
			}
		}

		return root;
	}

	//the angle in degrees (0..180) whose cosine, scaled by 256, is cos256
	public static final int arccos(int cos256) {
		int degrees = 0;

		while (degrees < 180 && Math.cos(Math.toRadians(degrees + 1)) * 256 >= cos256) {
			degrees++;
		}

		return degrees;
	}
}
