package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameCanvas;

/**
 * Effect: plays a sprite animation at a point, on a sprite, or travelling
 * from one sprite to another, optionally after a delay.
 * Each Effect wraps a FramePlayer (sprite animation) plus optional position/motion logic.
 */
public final class Effect {

	private int x;
	private int y;

	private Sprite target;
	private boolean repeating;
	private FramePlayer player = null;
	private byte delay = 0;       // Frames before this Effect starts
	private byte elapsed = 0;     // Frames waited so far
	private byte kind = -1;      // Motion type; 3 and above travel from one sprite to another
	private byte duration = -1;  // Sub-frame that triggers the event
	private Sprite from;
	private Sprite to;
	private int startX;
	private int startY;
	private int dx;              // Steps needed along X
	private int dy;              // Steps needed along Y
	private int steps;
	private int stepsLeft;
	private int linkIndex = -1;
	private boolean done = false;
	private int speed;
	private int fixedX;          // Fixed-point position (x << 8)
	private int fixedY;
	private int baseX;           // Fixed-point start
	private int baseY;
	private boolean firstFrame = true;
	private int frameTime;
	private static int[] offsetsX;
	private static int[] offsetsY;
	private int repeats;
	/**
	 * The four corners and, at index 2, the centre.
	 */
	private static int[] dirX = {-1, 1, 0, 1, -1};
	private static int[] dirY = {-1, -1, 0, 1, 1};

	/**
	 * Constructor: Static or simple looping Effect.
	 */
	public Effect(int x, int y, int frame, boolean flag) {
		repeating = flag;
		player = new FramePlayer();
		player.setSheet(Effects.getSkillSprites());
		if (repeating) {
			player.setFrame(frame, 1);
		} else {
			player.setFrame(frame, -1);
		}

		this.x = x;
		this.y = y;
	}

	/**
	 * Constructor: Static with delay and motion type.
	 */
	public Effect(int x, int y, int frame, boolean flag, byte delay, byte kind, byte duration) {
		repeating = flag;
		player = new FramePlayer();
		player.setSheet(Effects.getSkillSprites());
		if (repeating) {
			player.setFrame(frame, 1);
		} else {
			player.setFrame(frame, -1);
		}

		this.x = x;
		this.y = y;
		this.delay = delay;
		this.kind = kind;
		this.duration = duration;
	}

	/**
	 * Constructor: Motion between two Sprites.
	 */
	public Effect(Sprite from, Sprite to, int frame, byte delay, byte kind,
	             byte duration, int linkIdx, int speed) {
		frameTime = frame;
		repeating = false;
		linkIndex = linkIdx;
		this.speed = speed;
		player = new FramePlayer();
		player.setSheet(Effects.getSkillSprites());

		// Kinds 4 to 6 restart their animation in tick, so they play in the looping mode.
		if (repeating || kind == 4 || kind == 5 || kind == 6) {
			player.setFrame(frame, 1);
		} else {
			player.setFrame(frame, -1);
		}

		this.from = from;
		this.to = to;
		startX = this.from.getX();
		startY = this.from.getY();
		baseX = startX << 8;
		baseY = startY << 8;
		int toX = this.to.getX();
		int toY = this.to.getY();
		// Steps per axis are the distance over speed, at least 1; speed 0 throws. 100 pixels at
		// speed 8 gives 12.
		dx = Math.abs((toX - startX) / speed);
		dy = Math.abs((toY - startY) / speed);
		if (dx == 0) {
			dx = 1;
		}
		if (dy == 0) {
			dy = 1;
		}

		// The longer axis sets the step count, so both axes arrive together.
		stepsLeft = dx;
		if (dx < dy) {
			stepsLeft = dy;
		}
		steps = stepsLeft;
		x = startX;
		y = startY;
		fixedX = x << 8;
		fixedY = y << 8;

		this.delay = delay;
		this.kind = kind;
		this.duration = duration;
		if (kind == 6) {
			// The first completion restarts the animation but takes repeats to 0 and sets done, so
			// the copies play once.
			repeats = 1;
			// On a 240-wide screen the copies sit 60 pixels apart; offsetsX/offsetsY are static,
			// so each new kind 6 effect moves them for all.
			int spreadX = GameCanvas.screenWidth / 4;
			int spreadY = (GameCanvas.screenHeight - 70) / 4;
			offsetsX = new int[5];
			offsetsY = new int[5];

			// Offsets of the five copies drawn for type 6
			for (int dir = 0; dir < 5; dir++) {
				offsetsX[dir] = spreadX * dirX[dir];
				offsetsY[dir] = spreadY * dirY[dir];
			}
		}
	}

	/**
	 * Constructor: Sprite-attached Effect with animation.
	 */
	public Effect(Sprite sprite, int frame, boolean flag) {
		target = sprite;
		repeating = flag;
		player = new FramePlayer();
		player.setSheet(Effects.getSkillSprites());
		if (repeating) {
			player.setFrame(frame, 1);
		} else {
			player.setFrame(frame, -1);
		}
	}

	/**
	 * Constructor: Sprite-attached with delay and motion type.
	 */
	public Effect(Sprite sprite, int frame, boolean flag, byte delay, byte kind, byte duration) {
		target = sprite;
		repeating = flag;
		player = new FramePlayer();
		player.setSheet(Effects.getSkillSprites());
		if (repeating) {
			player.setFrame(frame, 1);
		} else {
			player.setFrame(frame, -1);
		}
		this.delay = delay;
		this.kind = kind;
		this.duration = duration;
	}

	/**
	 * Check if Effect has completed its animation.
	 */
	final boolean isFinished() {
		if (!repeating) {
			return done;
		}
		// A looping effect on a target in state 2 ends at once.
		if (target != null && target.state == 2) {
			return true;
		}
		return player.isComplete();
	}

	/**
	 * Advance animation one frame.
	 */
	public final void tick() {
		// Nothing moves or plays until delay ticks have passed; paint draws nothing meanwhile.
		if (elapsed < delay) {
			elapsed++;
			return;
		}

		// Update based on motion type
		if (kind == 6) {
			// Type 6: replays the animation once more, drawn at five positions
			if (player.isComplete()) {
				if (duration > 0) {
					PlayerCharacter.getInstance().shakeScreen((byte) 6, (byte) 6);
				}

				player.setFrame(frameTime, 1);
				repeats--;
				if (repeats <= 0) {
					done = true;
				}
			}
			player.update();
		} else if (kind == 5) {
			// Type 5: trail from start to target, finished when the animation ends
			if (player.isComplete()) {
				done = true;
				if (to != null) {
					to.setKnockback((byte) 10);
				}
				if (linkIndex >= 0) {
					Effects.addEffect(to, linkIndex, true);
				}
				if (duration > 0) {
					PlayerCharacter.getInstance().shakeScreen((byte) 6, (byte) 6);
				}
			}
			player.update();
		} else if (kind >= 3) {
			// Types 3-4: travel towards the target
			if (kind == 4) {
				if (player.isComplete()) {
					firstFrame = true;
					player.setFrame(frameTime, 1);
				}
				// stepMotion takes stepsLeft below 0 at the target; the hit lands at -1, and the
				// decrement makes it land only once.
				if (stepsLeft < 0) {
					if (stepsLeft == -1) {
						done = true;
						if (to != null) {
							to.setKnockback((byte) 10);
							if (duration > 0) {
								PlayerCharacter.getInstance().shakeScreen((byte) 6, (byte) 6);
							}
							if (linkIndex >= 0) {
								Effects.addEffect(to, linkIndex, true);
							}
						}
					}
					stepsLeft--;
				}
			} else if (stepsLeft <= 0) {
				// After the last step stepsLeft goes 0, -1, -2 over the ticks, so the hit lands on
				// the third tick at the target.
				if (stepsLeft == -2) {
					done = true;
					if (to != null) {
						to.setKnockback((byte) 10);
						if (duration > 0) {
							PlayerCharacter.getInstance().shakeScreen((byte) 6, (byte) 6);
						}
						if (linkIndex >= 0) {
							Effects.addEffect(to, linkIndex, true);
						}
					}
				}
				stepsLeft--;
			}
			player.update();
		} else {
			// Static or event-triggered motion
			if (player.getSubFrame() == duration) {
				switch (kind) {
					case 1:
						if (target != null) {
							target.setKnockback((byte) 3);
						}
						break;
					case 2:
						PlayerCharacter.getInstance().shakeScreen((byte) 6, (byte) 6);
						break;
				}
			}
			player.update();
		}
	}

	/**
	 * Render Effect to graphics context.
	 */
	public final void paint(Graphics g) {
		if (elapsed < delay) {
			return;
		}

		// Render based on motion type
		if (kind == 6) {
			// Draw at the five offsets
			if (repeats > 0) {
				for (int i = 0; i < 5; i++) {
					player.setPosition(x - TileRenderer.scrollX + offsetsX[i],
					                   y - TileRenderer.scrollY + offsetsY[i]);
					player.paint(g);
				}
			}
			return;
		}

		if (kind == 5) {
			// Draw every step from start to target
			x = startX;
			y = startY;
			fixedX = x << 8;
			fixedY = y << 8;
			while (stepsLeft > 0) {
				stepMotion();
				player.setPosition(x - TileRenderer.scrollX,
				                   y - TileRenderer.scrollY);
				player.paint(g);
			}
			// Restored so the next frame draws the whole trail again.
			stepsLeft = steps;
			return;
		}

		// Render single position
		if (target != null) {
			// Sprite-attached: track sprite position
			player.setPosition(target.getScreenX(), target.getScreenY());
		} else {
			if (kind >= 3) {
				// Motion-type: advance interpolation
				if (kind == 4) {
					// Kind 4 takes one step per play of its animation; firstFrame is set again
					// when the animation completes.
					if (firstFrame) {
						stepMotion();
						firstFrame = false;
					}
				} else {
					stepMotion();
				}
				player.setPosition(x - TileRenderer.scrollX,
				                   y - TileRenderer.scrollY);
			} else {
				player.setPosition(x - TileRenderer.scrollX,
				                   y - TileRenderer.scrollY);
			}
		}
		player.paint(g);
	}

	/**
	 * Advance motion interpolation by one step (fixed-point 8-bit precision).
	 * Interpolates position from start to target.
	 */
	private void stepMotion() {
		if (stepsLeft > 0) {
			// Compute interpolated position (fixed-point)
			int targetX = to.getX();
			int targetY = to.getY();
			long targetFixedX = targetX << 8;
			long targetFixedY = targetY << 8;
			// Each step is 1/steps of the way from the start to where the target is now, so a
			// moving target bends the path: 100 pixels in 12 steps is about 8.3 each.
			long stepX = (targetFixedX - baseX) / steps;
			long stepY = (targetFixedY - baseY) / steps;
			fixedX = (int)((long)fixedX + stepX);
			fixedY = (int)((long)fixedY + stepY);
			x = fixedX >> 8;
			y = fixedY >> 8;

			// Clamp overshoot based on direction
			if (targetX < startX) {
				if (targetX > x) {
					x = targetX;
				}
			} else if (targetX < x) {
				x = targetX;
			}

			if (targetY < startY) {
				if (targetY > y) {
					y = targetY;
				}
			} else if (targetY < y) {
				y = targetY;
			}
			stepsLeft--;
		} else {
			// Reached target
			x = to.getX();
			y = to.getY();
			// Only kind 4 counts down here at the target; tick counts down for kind 3.
			if (kind == 4) {
				stepsLeft--;
			}
		}
	}
}
