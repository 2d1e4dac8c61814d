package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * FramePlayer: Sprite animation player with sub-frame support.
 * Manages frame iteration, sub-frame timing, and looping state.
 */
public final class FramePlayer {
	// Position and sprite
	public int x;
	public int y;
	private int frame;
	private int subFrame;      // Sub-frame (tick) within frame
	SpriteSheet sheet;
	private int elapsed;     // Elapsed time in tick fragments
	private int loopsLeft;     // Loops remaining (negative = infinite)
	private boolean finished;

	// Passed to the sheet when drawing
	private GameCharacter listener;

	// Global animation timing multiplier
	private static int timeScale = 100;

	private int ticks;

	/**
	 * Constructor
	 */
	public FramePlayer() {
		x = 0;
		y = 0;
		// finished starts true, so advance does nothing until a frame is set.
		frame = -1;       // Invalid frame
		subFrame = 0;
		sheet = null;
		ticks = 0;
		elapsed = 0;
		loopsLeft = 1;
		finished = true;
	}

	/**
	 * Set player position.
	 */
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Get current sprite sheet.
	 */
	public final SpriteSheet getSheet() {
		return sheet;
	}

	/**
	 * Set the sprite sheet for this player.
	 */
	public final void setSheet(SpriteSheet skeleton) {
		sheet = skeleton;
		// Clears the frame, so nothing is drawn until play or setFrame picks one.
		setFrame(-1, -1);
	}

	/**
	 * Play a specific frame with default looping.
	 */
	public final void play(int hint) {
		// Repeats -1 loops without end.
		setFrame(hint, -1);
	}

	/**
	 * Set the current frame with specified loop count.
	 * -1 = infinite, 1 = once, etc.
	 */
	public final void setFrame(int hint, int repeats) {
		// Asking for the frame already playing is ignored, so calling this every tick does not
		// restart it; repeats is then not applied.
		if (!finished && hint == frame) {
			return;
		}

		// Bounds check
		if (sheet != null && hint >= sheet.valueStart.length) {
			// An index past the sheet falls back to frame 0. Negative indices pass through and
			// mean no frame.
			hint = 0;
		}
		frame = hint;
		int start = 0;

		// Restart at the first sub-frame
		if (sheet != null && frame >= 0) {
			int frameLen = sheet != null && frame >= 0 ? sheet.getValue(frame) : -1;
			while (start > frameLen) {
				start -= frameLen;
			}
			subFrame = start;
			// Sub-frame state is reset only when there is a sheet and a real frame.
			elapsed = 0;
		}

		// Set looping state
		loopsLeft = repeats - 1;
		finished = false;
	}

	/**
	 * Restart the current frame at its first sub-frame.
	 */
	public final void resetFrame() {
		subFrame = 0;
		elapsed = 0;
	}

	/**
	 * Get current frame index.
	 */
	public final int getFrame() {
		return frame;
	}

	/**
	 * Get current sub-frame index.
	 */
	public final int getSubFrame() {
		return subFrame;
	}

	/**
	 * Get number of frames in animation.
	 */
	final int frameCount() {
		if (sheet == null) {
			return -1;
		}
		return sheet.values.length;
	}

	/**
	 * Get duration of current sub-frame in ticks.
	 */
	private int currentDuration() {
		if (sheet == null) {
			return -1;
		}
		if (frame >= 0) {
			// The stored duration is scaled by timeScale: a stored 3 needs an elapsed of 300.
			return sheet.getQuadByte(frame, subFrame) * timeScale;
		}
		return 0;
	}

	/**
	 * Check if animation is complete.
	 */
	public final boolean isComplete() {
		if (sheet == null) {
			return false;
		}
		if (frame < 0) {
			return true;
		}

			// Endless loops never report complete. Without a sheet it is never complete either,
			// while a negative frame always is.
			if (loopsLeft < 0) {
				return false;
			}

		return finished;
	}

	/**
	 * Paint current frame.
	 */
	public final void paint(Graphics g) {
		if (sheet == null) {
			return;
		}
		if (frame < 0) {
			return;
		}

		// The listener reaches the sheet only in mode 0.
		if (sheet.mode == 0) {
			sheet.drawCell(g, frame, subFrame, x, y, listener);
		} else {
			sheet.drawCell(g, frame, subFrame, x, y, null);
		}
	}

	/**
	 * Update: advance animation state one frame.
	 */
	public final void update() {
		if (GameConfig.tileSize == 1000) {
			advance(1);
		} else {
			advance(FrameClock.frameStep);
		}
	}

	/**
	 * Internal: advance through sub-frame delays, handling loop boundaries.
	 */
	private void advance(int tickDelta) {
		if (tickDelta < 0) {
			return;
		}

		// Early exit if finished or no frame
		if (finished || frame < 0) {
			return;
		}

		// Accumulate time
		elapsed += tickDelta;

		// Get duration of current sub-frame
		int duration = currentDuration();
		// A zero duration holds the sub-frame forever, and the frame never finishes.
		if (duration == 0) {
			return;
		}

		// Advance through sub-frames
		while (elapsed >= duration) {
			elapsed -= duration;

			// Check if we can advance to next sub-frame in current frame
			if (subFrame < sheet.getValue(frame) - 1) {
				subFrame++;
			} else {// All sub-frames in frame consumed: handle looping or termination
				// Finishing leaves subFrame on the last sub-frame, so paint keeps drawing it.
				if (loopsLeft == 0) {
					// No more loops: finish animation
					finished = true;
					return;
				}


				// Decrement loop counter (only for finite loops)
				if (loopsLeft > 0) {
					loopsLeft--;
				}

				// Restart frame from beginning
				subFrame = 0;
			}

			// Get duration of newly selected sub-frame
			duration = currentDuration();
			if (duration == 0) {
				return;
			}
		}
	}

	/**
	 * Set the listener passed to the sheet when drawing.
	 */
	public final void setListener(GameCharacter listener) {
		this.listener = listener;
	}
}
