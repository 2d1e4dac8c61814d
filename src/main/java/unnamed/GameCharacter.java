/*
 * Models a character on the tile map: its position, movement toward a target tile, animation,
 * on-screen drawing and the part images it wears. Each tick update() calls step(), which either
 * follows a path found by TileMap.findPath or walks greedily toward (targetX, targetY), and then
 * recomputes the tile fields from the pixel position. paint() draws the shadow and the target
 * marker, advances and draws the sprite, then redraws foreground tiles over it, draws the name
 * label and draws the rising number popups. applyStats() compares a new stats array with the old
 * one and loads part images through loadImages(). loadImages() uses a static cache and
 * reference-count table that all instances share. initFrames() must run before any image is
 * loaded, and stats must be set before setAnimState() runs for kinds 0, 4 and 5.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.FrameTable;
import main.GameCanvas;
import main.Utils;

/**
 * Tile coordinates live in the inherited height (column compared with targetX) and frame (row
 * compared with targetY) fields, while pixel coordinates come from getX()/getY() and the owner
 * sprite. kind selects the movement mode, the animation row and the label style.
 */
public class GameCharacter extends Sprite {
   /**
    * When set, paint() draws title one font line higher and this line below it; only kinds 0, 4
    * and 5 use it.
    */
   public String subtitle = null;
   public String title = null;
   public byte variant;
   public byte level;
   public byte tier;
   public short hitPoints;
   public int maxLife;
   public int life;
   public int maxMana;
   public int mana;
   public short[] stats;
   /**
    * Always 0..3 through setFacing(). advanceStep() moves 0 toward negative Y, 1 toward positive
    * Y, 2 toward negative X and 3 toward positive X. DIRS uses the same index order.
    */
   public byte facing = 1;
   public int animState;
   /**
    * Only the first entry is read, as the pixels moved per advanceStep() call.
    */
   public byte[] moveSpeeds = new byte[]{4, 2};
   /**
    * Picks the axis the greedy walker tries: 1 compares targetY with frame and tries directions
    * 3/2, 0 compares targetX with height and tries directions 1/0.
    */
   private byte turnBias;
   public short targetX;
   public short targetY;
   /**
    * Written on arrival at a path's end: homeX receives frame and homeY receives height.
    */
   public short homeX;
   public short homeY;
   /**
    * Counts greedy steps toward the current target; moveTo() resets it, and at 50 step() snaps the
    * character onto the target tile.
    */
   private byte stuckCounter;
   /**
    * Set by moveTo() when the target differs from the current tile; step(true) then replaces
    * moveQueue with a fresh path and clears it.
    */
   boolean pathDirty;
   public boolean flagged;
   /**
    * Ten entries where 0 means empty; addSlot/removeSlot use the first matching entry and
    * getSlotLevel reads the highest used index.
    */
   public short[] slots = new short[10];
   /**
    * Pixel distance from the sprite origin up to the label; paint() recomputes it every frame
    * before drawing text.
    */
   public int labelOffset = 80;
   public int pendingHits;
   public Pet sprite;
   public boolean mounted;
   /**
    * Path of Segment waypoints, consumed from the end of the Vector.
    */
   Vector moveQueue = new Vector();
   /**
    * Five parallel popup slots; a popupValues entry of 0 marks the slot free, and popupAges drives
    * both the rise and the expiry.
    */
   byte[] popupTypes = new byte[5];
   int[] popupValues = new int[5];
   byte[] popupAges = new byte[5];
   /**
    * Pixels to push back per paint() call; applyKnockback() lowers it by 2 each time until 0.
    */
   private byte knockback = 0;
   /**
    * At most one Effect per id, keyed by the decimal string of the id so removeEffect() can find
    * it again.
    */
   private Hashtable effects = new Hashtable();
   /**
    * Row of FrameTable.table picked by setAnimState(); the column is the animation state.
    */
   public byte animFrame = 0;
   /**
    * 0 lets setAnimState() derive the row from stats and mounting, a positive value forces that
    * row, and a negative value leaves the derived row without the mount override.
    */
   private byte forcedAnim = 0;
   /**
    * Offsets {row delta, column delta} per facing: adding DIRS[d][0] to frame and DIRS[d][1] to
    * height gives the neighbour tile checked for direction d.
    */
   private static final byte[][] DIRS = new byte[][]{{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
   /**
    * Scratch array shared by every instance, filled by computeBounds() in drawSprites() as left,
    * top, right, bottom pixels.
    */
   private static int[] tileBounds = new int[4];
   public SpriteSheet sheet;
   /**
    * Inclusive index ranges for the eight image groups; frameCount() turns them into sizes, e.g.
    * group 0 spans 0..43 so it holds 44 images and group 1 spans 44..49 so it holds 6.
    */
   public static final short[][] FRAME_RANGES = new short[][]{{0, 43}, {44, 49}, {101, 106}, {50, 53}, {75, 100}, {54, 74}, {129, 146}, {147, 149}};
   /**
    * Eight groups of part images indexed as toFrameIndex() maps them; group 0 is the body, filled
    * piecewise by loadBodyImages(), while the other groups are replaced whole by loadFrame().
    */
   public Image[][] frames;
   /**
    * Sprite id string to Image[]; imageRefCounts maps the same keys to a decimal count string, and
    * both are shared by all characters.
    */
   private static Hashtable imageCache = new Hashtable(32);
   private static Hashtable imageRefCounts = new Hashtable(32);
   /**
    * One SpriteSheet reused by loadSprite() and cacheSprite(); its images are taken before it is
    * released each time.
    */
   private static SpriteSheet loader = new SpriteSheet();

   /**
    * forcedAnim is stored before setAnimState(0) so the new row is applied to the new sheet
    * straight away.
    */
   public final void attachTo(byte forcedAnim, SpriteSheet newSprite) {
      this.forcedAnim = forcedAnim;
      this.getOwner().setSheet(newSprite);
      this.setAnimState(0);
   }

   /**
    * Negative ids are ignored. The effect goes both into this character's table and into the
    * global Effects list, so both removeEffect() and clearEffects() can find it.
    */
   public final void addEffect(int effectId) {
      if (effectId >= 0) {
         Effect effect = new Effect(this, effectId, false);
         this.effects.put(String.valueOf(effectId), effect);
         Effects.addEffect(effect);
      }
   }

   /**
    * Does nothing for a negative id or for an id that was never added.
    */
   public final void removeEffect(int effectId) {
      if (effectId >= 0) {
         Effect effect;
         if ((effect = (Effect)this.effects.get(String.valueOf(effectId))) != null) {
            Effects.removeEffect(effect);
            this.effects.remove(String.valueOf(effectId));
         }

      }
   }

   /**
    * Takes every effect off the global Effects list first, then empties the local table.
    */
   public final void clearEffects() {
      Enumeration elements = this.effects.elements();

      while (elements.hasMoreElements()) {
         Effect effect;
         if ((effect = (Effect)elements.nextElement()) != null) {
            Effects.removeEffect(effect);
         }
      }

      if (this.effects.elements().hasMoreElements()) {
         this.effects.clear();
      }

   }

   /**
    * Folds any byte into 0..3 by absolute value mod 4, e.g. -1 gives 1 and 6 gives 2, so
    * findOpenDirection()'s -1 result turns into facing 1.
    */
   public final void setFacing(byte direction) {
      this.facing = (byte)(Math.abs(direction) % 4);
   }

   public void readState(DataInputStream stream) {
   }

   /**
    * Dead characters (state 2) do not move. Kinds 4 and 5 follow paths only while there is no
    * scene or the scene is compact, and the other kinds walk greedily. After moving, the tile
    * fields are derived again from the pixel position, passing the Y pixel to pixelToTileX as the
    * code stands.
    */
   public void update() {
      if (this.state != 2) {
         if (this.kind != 5 && this.kind != 4) {
            this.step(false);
         } else if (GameCanvas.instance.getScene() == null || GameCanvas.instance.getScene().compact) {
            this.step(true);
         }
      }

      this.setPosition(TileMap.pixelToTileX(this.getY()), TileMap.pixelToTileY(this.getX()));
      switch(this.state) {
      case 2:
         // The death animation starts only once the owner has 12 frames; setState2() hides
         // characters whose sprite has fewer.
         if (this.animState != 2 && this.getOwner().frameCount() == 12) {
            this.setAnimState(2);
         }
      default:
      }
   }

   /**
    * height takes the first argument and frame the second; step(), moveTo() and faceToward() all
    * compare against these two fields.
    */
   public final void setPosition(short tileX, short tileY) {
      this.height = tileX;
      this.frame = tileY;
   }

   /**
    * Teleports: pixel and tile positions are set together, so no step toward a target is needed.
    */
   public final void moveToTile(int pixelX, int pixelY) {
      this.setX(pixelX);
      this.setY(pixelY);
      this.setPosition(TileMap.pixelToTileX(pixelY), TileMap.pixelToTileY(pixelX));
   }

   /**
    * A target on a closed tile is ignored entirely. Retargeting to the current tile resets
    * stuckCounter without asking for a new path. For the player of kind 5 it also clears
    * moveQueued.
    */
   public final void moveTo(short tileX, short tileY) {
      if (TileMap.isTileOpen(tileY, tileX)) {
         this.targetX = tileX;
         this.targetY = tileY;
         this.stuckCounter = 0;
         if (this.targetX != this.height || this.targetY != this.frame) {
            if (PlayerCharacter.getInstance().id == this.id && this.kind == 5) {
               PlayerCharacter.getInstance().moveQueued = false;
            }

            this.pathDirty = true;
         }

      }
   }

   /**
    * pixelY goes to pixelToTileX and pixelX to pixelToTileY, matching update()'s conversion.
    */
   public final void moveToPixel(int pixelX, int pixelY) {
      this.moveTo(TileMap.pixelToTileX(pixelY), TileMap.pixelToTileY(pixelX));
   }

   /**
    * Leaving state 2 counts as a revival: effect 3 plays, and for the player the canvas, the
    * player state and the cooldowns are reset. The new state is stored before its animation is
    * chosen, because setAnimState() and the checks below read it.
    */
   public final void setState2(byte newState) {
      if (this.id == PlayerCharacter.getInstance().id) {
         if (this.state == 2 && newState != 2) {
            Effects.addEffect(this, 3, true);
            GameCanvas.instance.resetPlayer();
            PlayerCharacter.getInstance().resetCooldowns();
            GameCanvas.instance.setSubState(true);
         }
      } else if (this.state == 2 && newState != 2) {
         Effects.addEffect(this, 3, true);
      }

      this.state = newState;
      switch(newState) {
      // Returning to 0 keeps a running attack animation, which endAttackPose() later ends.
      case 0:
         if (!isAttackAnim(this.animState)) {
            this.setAnimState(0);
         }
         break;
      case 2:
         // A dying current target hands the selection to the player.
         if (this == ActorRegistry.currentTarget) {
            ActorRegistry.setTarget(PlayerCharacter.getInstance(), false);
         }

         if (this.getOwner().frameCount() < 12) {
            this.visible = false;
         } else {
            this.setAnimState(2);
         }

         if (this.id == PlayerCharacter.getInstance().id) {
            GameCanvas.instance.showPage("/xml/deathatn.xml");
         }
         break;
      // State 99 shows the walking animation, the same state advanceStep() sets.
      case 99:
         this.setAnimState(1);
         break;
      default:
         break;
      }

   }

   /**
    * Negative values are ignored, and when all ten entries are non-zero the value is dropped
    * silently.
    */
   public final void addSlot(short value) {
      if (value >= 0) {
         int count = this.slots.length;

         for(int index = 0; index < count; ++index) {
            if (this.slots[index] == 0) {
               this.slots[index] = value;
               break;
            }
         }

      }
   }

   /**
    * Clears only the first match, so a value stored twice needs two calls.
    */
   public final void removeSlot(short value) {
      if (value >= 0) {
         int count = this.slots.length;

         for(int index = 0; index < count; ++index) {
            if (this.slots[index] == value) {
               this.slots[index] = 0;
               break;
            }
         }

      }
   }

   /**
    * followPath true follows moveQueue tile by tile; false walks greedily toward the target and
    * gives up after 50 steps by snapping onto it.
    */
   public final void step(boolean followPath) {
      if (followPath) {
         // flagL stops the walk on the spot by making the current tile the target.
         if (this.flagL) {
            this.moveTo(this.height, this.frame);
            PlayerCharacter.getInstance().stopPending = false;
            this.pathDirty = false;
            return;
         }

         if (this.targetY != this.frame || this.targetX != this.height) {
            if (this.pathDirty) {
               // findPath gets (row, column) pairs, from the current tile to the target.
               this.moveQueue = TileMap.findPath(this.frame, this.height, this.targetY, this.targetX);
               this.pathDirty = false;
            }

            boolean stepping = true;
            boolean isPlayer;
            if (isPlayer = PlayerCharacter.getInstance().id == this.id) {
               if (this.kind == 5 || this.kind == 4) {
                  // A player walking toward an interaction target stops and drops the path once
                  // checkTarget reports it within interactRange.
                  if (PlayerCharacter.getInstance().stopPending) {
                     if (PlayerCharacter.checkTarget((byte)2, (short)PlayerCharacter.interactRange)) {
                        PlayerCharacter.getInstance().moveQueued = true;
                        this.moveQueue.removeAllElements();
                        PlayerCharacter.running = false;
                        PlayerCharacter.pathMode = false;
                        return;
                     }
                  }
               }
            }

            if (this.moveQueue.size() > 0) {
               // the next waypoint is the last element of the path
               int last = this.moveQueue.size() - 1;
               Segment segment = (Segment)this.moveQueue.elementAt(last);
               // Waypoints encode the column as weight mod map height and the row as the quotient,
               // e.g. with height 40 a weight of 85 gives column 5, row 2.
               int nextX = segment.weight % TileMap.getMapHeight();
               int nextY = segment.weight / TileMap.getMapHeight();
               // Reaching a waypoint pops it, but stepping stays true, so the character still
               // advances one step in its current facing this tick.
               if (this.height == nextX && this.frame == nextY) {
                  this.moveQueue.removeElementAt(last);
               } else if (this.height < nextX) {
                  this.setFacing((byte)1);
               } else if (this.height > nextX) {
                  this.setFacing((byte)0);
               } else if (this.frame < nextY) {
                  this.setFacing((byte)3);
               } else if (this.frame > nextY) {
                  this.setFacing((byte)2);
               } else {
                  // Only reached if the waypoint equals the current tile.
                  stepping = false;
               }
            } else {
               stepping = false;
            }

            if (stepping) {
               this.advanceStep();
               if (isPlayer && this.facing <= 3) {
                  // For the player only, the walking direction is also recorded in
                  // TileRenderer.gameKeys.
                  TileRenderer.gameKeys[this.facing] = true;
               }
            }

            return;
         } else {
            this.moveQueue.removeAllElements();
            this.homeX = this.frame; // arrived: the player stands still again
            this.homeY = this.height;
            // pathMode stays on while the player is running.
            if (!PlayerCharacter.running) {
               PlayerCharacter.pathMode = false;
            }

            return;
         }
      } else if (this.state != 2) {
         // A character in an attack animation does not move until endAttackPose() ends it.
         if (isAttackAnim(this.animState)) {
            return;
         } else if (this.targetY != this.frame || this.targetX != this.height) {
            if (this.stuckCounter >= 50) {
               // Stuck for 50 steps: the character jumps onto the target tile's pixel position and
               // goes idle.
               this.setX(TileMap.tileToPixelX(this.targetY));
               this.setY(TileMap.tileToPixelY(this.targetX));
               this.setAnimState(0);
               this.stuckCounter = 0;
               return;
            } else {
               boolean turned = false;

               // Checks whether the target lies straight along a row or column within 19 tiles.
               // For example, with a target at column 10, row 5 and the character at column 7, row
               // 5, distance 3 matches the first test and it tries direction 1 (column +1).
               for(int distance = 0; distance < 20; ++distance) {
                  if (this.targetX - distance == this.height && this.targetY == this.frame) {
                     turned = this.tryMove((byte)1);
                     break;
                  }

                  if (this.targetX + distance == this.height && this.targetY == this.frame) {
                     turned = this.tryMove((byte)0);
                     break;
                  }

                  if (this.targetX == this.height && this.targetY + distance == this.frame) {
                     turned = this.tryMove((byte)2);
                     break;
                  }

                  if (this.targetX == this.height && this.targetY - distance == this.frame) {
                     turned = this.tryMove((byte)3);
                     break;
                  }
               }

               // Not aligned, or the straight move is blocked: try the bias axis directly, then a
               // perpendicular sidestep in random order, and finally any open neighbour.
               if (!turned) {
                  if (this.turnBias == 1) {
                     if (this.targetY > this.frame) {
                        if (!this.tryMove((byte)3) && !this.tryStepPair((byte)0, (byte)1, (byte)1, (byte)1)) {
                           this.setFacing(this.findOpenDirection());
                        }
                     } else if (this.targetY < this.frame && !this.tryMove((byte)2) && !this.tryStepPair((byte)1, (byte)1, (byte)0, (byte)1)) {
                        this.setFacing(this.findOpenDirection());
                     }
                  } else if (this.turnBias == 0) {
                     if (this.targetX > this.height) {
                        if (!this.tryMove((byte)1) && !this.tryStepPair((byte)2, (byte)0, (byte)3, (byte)0)) {
                           this.setFacing(this.findOpenDirection());
                        }
                     } else if (this.targetX < this.height && !this.tryMove((byte)0) && !this.tryStepPair((byte)2, (byte)0, (byte)3, (byte)0)) {
                        this.setFacing(this.findOpenDirection());
                     }
                  }
               }

               // Advances even if no direction was open, and counts the step, so a boxed-in
               // character reaches the 50-step snap.
               this.advanceStep();
               ++this.stuckCounter;
            }
         } else {
            if (!isAttackAnim(this.animState)) {
               this.setAnimState(0);
            }

         }
      }
   }

   /**
    * Sets the walking animation, then moves moveSpeeds[0] pixels along the facing; tile fields
    * catch up in update().
    */
   private void advanceStep() {
      this.setAnimState(1);
      switch(this.facing) {
      case 0:
         this.moveY(-this.moveSpeeds[0]);
         break;
      case 1:
         this.moveY(this.moveSpeeds[0]);
         break;
      case 2:
         this.moveX(-this.moveSpeeds[0]);
         break;
      case 3:
         this.moveX(this.moveSpeeds[0]);
      }

   }

   /**
    * Like tryMove(), but a successful turn also records the bias axis for later greedy steps.
    */
   private boolean tryStep(byte direction, byte bias) {
      if (TileMap.isTileOpen(this.frame + DIRS[direction][0], this.height + DIRS[direction][1])) {
         this.setFacing(direction);
         this.turnBias = bias;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Half the time the first direction is tried first. Otherwise the order is second then first,
    * so the first direction may be checked twice in one call.
    */
   private boolean tryStepPair(byte firstDirection, byte firstBias, byte secondDirection, byte secondBias) {
      if (Utils.random(2) == 0 && this.tryStep(firstDirection, firstBias)) {
         return true;
      } else if (this.tryStep(secondDirection, secondBias)) {
         return true;
      } else if (this.tryStep(firstDirection, firstBias)) {
         return true;
      } else {
         return false;
      }
   }

   private boolean tryMove(byte direction) {
      if (TileMap.isTileOpen(this.frame + DIRS[direction][0], this.height + DIRS[direction][1])) {
         this.setFacing(direction);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the first open neighbour in DIRS order, or -1 when all four are closed.
    */
   private byte findOpenDirection() {
      int count = DIRS.length;

      for(int direction = 0; direction < count; ++direction) {
         if (TileMap.isTileOpen(this.frame + DIRS[direction][0], this.height + DIRS[direction][1])) {
            return (byte)direction;
         }
      }

      return -1;
   }

   public final int getScreenX() {
      return this.getOwner().x;
   }

   public final int getScreenY() {
      return this.getOwner().y;
   }

   /**
    * base is not used: the result is 10 to the power exponent, e.g. exponent 3 gives 1000, and
    * exponent 0 gives 1.
    */
   private static int pow10(int base, int exponent) {
      if (exponent == 0) {
         return 1;
      } else {
         int result = 10;

         for(int index = 1; index < exponent; ++index) {
            result *= 10;
         }

         return result;
      }
   }

   /**
    * Popups reuse the first slot whose value is 0. Types 1 and 4 store 1 because they draw an
    * icon, not a number, and a numeric popup of value 0 is never drawn. The method also sleeps the
    * calling thread for 200 ms.
    */
   public final void addPopup(byte type, int value) {
      boolean full = true;

      for(byte index = 0; index < 5; ++index) {
         if (this.popupValues[index] == 0) {
            full = false;
            this.popupTypes[index] = type;
            this.popupValues[index] = value;
            this.popupAges[index] = 0;
            if (type == 1 || type == 4) {
               this.popupValues[index] = 1;
            }
            break;
         }
      }

      // all slots busy: overwrite the first one
      if (full) {
         this.popupTypes[0] = type;
         this.popupValues[0] = value;
         this.popupAges[0] = 0;
         if (type == 1) {
            this.popupValues[0] = 1;
         }
      }

      try {
         Thread.sleep(200L);
      } catch (Exception e) {
      }

   }

   /**
    * For kinds 0, 4 and 5 the row comes from stats[1]: 0/5/8 give 1, 19/20/21 give 2, 1/6 give 5,
    * 9 gives 6, 7/10 give 3 and anything else gives 0. Kind 2 always uses row 9, and other kinds
    * keep the current row. stats must be non-null for kinds 0, 4 and 5.
    */
   public final void setAnimState(int animState) {
      this.animState = animState;
      if (this.kind != 5 && this.kind != 0 && this.kind != 4) {
         if (this.kind == 2) {
            this.animFrame = 9;
         }
      } else {
         this.animFrame = this.stats[1] != 0 && this.stats[1] != 5 && this.stats[1] != 8 ? (this.stats[1] != 20 && this.stats[1] != 21 && this.stats[1] != 19 ? (this.stats[1] != 1 && this.stats[1] != 6 ? (this.stats[1] == 9 ? (byte)6 : (this.stats[1] != 7 && this.stats[1] != 10 ? (byte)0 : (byte)3)) : (byte)5) : (byte)2) : (byte)1;
      }

      if (this.forcedAnim == 0) {
         // A mounted character with no forced row uses row 8, and attack states then return before
         // any frame is set.
         if (this.mounted) {
            this.animFrame = 8;
            if (isAttackAnim(this.animState)) {
               return;
            }
         }
      } else if (this.forcedAnim > 0) {
         this.animFrame = this.forcedAnim;
      }

      // An idle player with a hostile target switches to state 3.
      if (this.id == PlayerCharacter.getInstance().id && ActorRegistry.currentTarget != null && ActorRegistry.currentTarget.hostile && this.animState == 0) {
         this.animState = 3;
      }

      if (this.animState == 2) {
         this.life = 0;
      }

      // Each table entry starts four directional frames, e.g. entry 5 facing 2 gives frame 22.
      // States 0–3 pass -1 as the second setFrame argument, and other states pass 1.
      switch(this.animState) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.getOwner().setFrame((FrameTable.table[this.animFrame][this.animState] << 2) + this.facing, -1);
         break;
      default:
         this.getOwner().setFrame((FrameTable.table[this.animFrame][this.animState] << 2) + this.facing, 1);
      }

   }

   /**
    * Turns mover along the axis with the larger tile distance; on a tie it uses the column-axis
    * facing. For example, mover at row 5, column 5 and target at row 2, column 4 give row distance
    * 3 against 1, so it faces 2. On the same tile the facing is unchanged.
    */
   public static void faceToward(GameCharacter mover, GameCharacter target) {
      if (mover.frame != target.frame && mover.height != target.height) {
         byte distanceY = (byte)Math.abs(mover.frame - target.frame);
         byte distanceX = (byte)Math.abs(mover.height - target.height);
         if (mover.frame > target.frame && mover.height > target.height) {
            if (distanceY > distanceX) {
               mover.setFacing((byte)2);
            } else {
               mover.setFacing((byte)0);
            }
         } else if (mover.frame < target.frame && mover.height < target.height) {
            if (distanceY > distanceX) {
               mover.setFacing((byte)3);
            } else {
               mover.setFacing((byte)1);
            }
         } else if (mover.frame > target.frame && mover.height < target.height) {
            if (distanceY > distanceX) {
               mover.setFacing((byte)2);
            } else {
               mover.setFacing((byte)1);
            }
         } else if (mover.frame < target.frame && mover.height > target.height) {
            if (distanceY > distanceX) {
               mover.setFacing((byte)3);
            } else {
               mover.setFacing((byte)0);
            }
         }
      } else if (mover.frame != target.frame && mover.height == target.height) {
         if (mover.frame > target.frame) {
            mover.setFacing((byte)2);
         } else {
            mover.setFacing((byte)3);
         }
      } else if (mover.frame == target.frame && mover.height != target.height) {
         if (mover.height > target.height) {
            mover.setFacing((byte)0);
         } else {
            mover.setFacing((byte)1);
         }
      }

   }

   public final int getTileIndex() {
      return this.sheet.getCellMode(this.getOwner().getSubFrame());
   }

   /**
    * Drops the path and makes the current tile the target, so step() stops. It also clears
    * PlayerCharacter's running and pathMode flags whichever character it is called on. A facing of
    * 4 or more, which only direct field writes can produce, is replaced with a random one.
    */
   public final void reset() {
      this.moveQueue.removeAllElements();
      PlayerCharacter.running = false;
      PlayerCharacter.pathMode = false;
      this.targetY = this.frame;
      this.targetX = this.height;
      if (this.facing >= 4) {
         this.facing = (byte)Utils.random(4);
      }

      this.pathDirty = false;
   }

   /**
    * iconOnly draws the first image of the group mapped from part 1 without the sheet; otherwise
    * the sheet's drawParts renders this character.
    */
   public final void paintDrawAt(Graphics g, int x, int y, boolean iconOnly) {
      if (iconOnly) {
         int group = toFrameIndex((byte)1);
         if (this.frames != null && this.frames[group] != null && this.frames[group][0] != null) {
            g.drawImage(this.frames[toFrameIndex((byte)1)][0], x, y, 0);
         }
      } else {
         this.getOwner().getSheet().drawParts(g, 0, 0, 0, 0, x, y, this);
      }
   }

   public void onPointerDown(int x, int y) {
   }

   public void onPointerDragged(int y) {
   }

   public void onPointerReleased() {
   }

   /**
    * States 4 through 8 are attack animations, which block movement and are ended by
    * endAttackPose().
    */
   public static boolean isAttackAnim(int animState) {
      return animState >= 4 && animState <= 8;
   }

   /**
    * Uses the highest index holding a positive value. No such slot, or only index 0, gives 0;
    * indices 1–4 give 1; and 5–9 give 2, e.g. slots[6] = 3 gives 2.
    */
   public final byte getSlotLevel() {
      byte highest = 0;

      for(int index = this.slots.length - 1; index >= 0; --index) {
         if (this.slots[index] > 0) {
            highest = (byte)index;
            break;
         }
      }

      if (highest == 0) {
         return 0;
      } else if (highest < 5) {
         return 1;
      } else {
         return 2;
      }
   }

   /**
    * Any inconsistent pair is reset to 1/1, e.g. life 30 with maxLife 20 becomes life 1, maxLife
    * 1.
    */
   public final void validateCounts() {
      if (this.life < 0 || this.maxLife <= 0 || this.maxLife < this.life) {
         this.life = this.maxLife = 1;
      }

      if (this.mana < 0 || this.maxMana <= 0 || this.maxMana < this.mana) {
         this.mana = this.maxMana = 1;
      }

   }

   /**
    * Returns to idle once the owner's attack animation has played to completion; kinds not listed
    * are left as they are.
    */
   private void endAttackPose() {
      switch(this.kind) {
      case 0:
      case 4:
      case 5:
         if (isAttackAnim(this.animState) && this.getOwner().isComplete()) {
            this.setAnimState(0);
         }
         break;
      case 2:
      case 3:
      case 9:
      case 10:
         if (isAttackAnim(this.animState) && this.getOwner().isComplete()) {
            this.setAnimState(0);
         }
         break;
      default:
         break;
      }

   }

   public byte getType() {
      return 0;
   }

   /**
    * The push is opposite the facing and shrinks by 2 per call. For example, 5 moves 5, then 3,
    * then 1 pixel before reaching 0, 9 pixels in all.
    */
   private void applyKnockback() {
      if (this.knockback != 0) {
         switch(this.facing) {
         case 0:
            this.getOwner().y += this.knockback;
            break;
         case 1:
            this.getOwner().y -= this.knockback;
            break;
         case 2:
            this.getOwner().x += this.knockback;
            break;
         case 3:
            this.getOwner().x -= this.knockback;
         }

         this.knockback -= 2;
         if (this.knockback <= 0) {
            this.knockback = 0;
         }

      }
   }

   /**
    * Draw order matters: shadow and target marker go under the sprite, drawSprites() redraws
    * foreground tiles over it, and labels and popups go on top. Kind 0 advances its animation
    * before drawing, while the other kinds draw first.
    */
   public void paint(Graphics g) {
      int shadowOffset = 0;
      if (this.getType() == 0) {
         g.setColor(0);
         if (this.getRank() == 1 && !this.mounted) {
            shadowOffset = 10;
         }

         // getType() 0 draws the ground shadow, lowered 10 pixels for rank 1 characters on foot;
         // the target marker uses the same offset.
         g.fillArc(this.getOwner().x - 14, this.getOwner().y - 4 + shadowOffset, 26, 9, 0, 360);
      }

      if (this == ActorRegistry.currentTarget) {
         int markerX = this.getOwner().x;
         int markerY = this.getOwner().y + shadowOffset;
         if (this.hostile) {
            Effects.getSkillAnimator().setFrame(8, -1);
         } else {
            Effects.getSkillAnimator().setFrame(7, -1);
         }

         Effects.getSkillAnimator().update();
         Effects.getSkillAnimator().setPosition(markerX, markerY);
         Effects.getSkillAnimator().paint(g);
      }

      boolean labelNeedsRange = true;
      switch(this.kind) {
      case 0:
         if (this.getOwner() != null) {
            this.applyKnockback();
            this.endAttackPose();
            this.getOwner().update();
            this.drawSprites(g);
         }
         break;
      case 2:
         if (this.hostile) {
            this.applyKnockback();
            this.endAttackPose();
            this.drawSprites(g);
            this.getOwner().update();
         } else {
            this.applyKnockback();
            this.drawSprites(g);
            this.getOwner().update();
         }
         break;
      case 3:
      case 9:
      case 10:
         this.drawSprites(g);
         this.getOwner().update();
         break;
      case 4:
      case 5:
         labelNeedsRange = false;
         this.applyKnockback();
         this.endAttackPose();
         this.drawSprites(g);
         this.getOwner().update();
         break;
      default:
         break;
      }

      // The label sits above the sheet's cell-mode value for quad (0, 0) plus one text line, 6
      // pixels higher when mounted and 10 lower for a zero-width sheet.
      this.labelOffset = this.getOwner().getSheet().getCellMode(this.getOwner().getSheet().getQuadId(0, 0)) + TextBox.lineHeight;
      if (this.mounted) {
         this.labelOffset += 6;
      }

      if (this.getOwner().getSheet().width == 0) {
         this.labelOffset -= 10;
      }

      // Labels are hidden in battle. Outside it, characters other than kinds 4 and 5 show one only
      // within ActorRegistry.isNear range 50 or when targeted.
      if (!PlayerCharacter.inBattle) {
         if (labelNeedsRange && !ActorRegistry.isNear(this, 50) && this != ActorRegistry.currentTarget) {
            return;
         }

         if (this.kind == 2 && !this.hostile) {
            // A friendly kind 2 character with a non-zero counter shows only the first character
            // of its text unless it is the target.
            if (this.counter != 0 && this != ActorRegistry.currentTarget) {
               if (this.text.length() > 1) {
                  Utils.drawChar(g, this.text.charAt(0), this.getOwner().x, this.getOwner().y - this.labelOffset, 0, 1170999, 17);
               }
            } else {
               Utils.drawText(g, this.text, this.getOwner().x, this.getOwner().y - this.labelOffset, 0, 1170999, 17);
            }
         } else if (this.kind != 9 && (this.counter == 0 || this == ActorRegistry.currentTarget)) {
            if (this.kind != 5 && this.kind != 4 && this.kind != 0) {
               int color = 16776960;
               if (this.hostile) {
                  color = 16711680;
                  // Hostile kind 2 characters get a separate colour in state 14, and the default
                  // colour again when isCritical() is false and variant is 3.
                  if (this.kind == 2 && this.state == 14) {
                     color = 16758456;
                  } else if (this.kind == 2 && !this.isCritical() && this.variant == 3) {
                     color = 16776960;
                  }
               } else if (this.kind != 2) {
                  color = 16776960;
               }

               Utils.drawText(g, this.text, this.getOwner().x, this.getOwner().y - this.labelOffset, 0, color, 17);
            } else {
               int color = 16776960;
               if (this.hostile) {
                  color = 16711680;
               }

               if (this.subtitle != null) {
                  Utils.drawText(g, this.title, this.getOwner().x, this.getOwner().y - this.labelOffset - TextBox.font.getHeight() - 7, 0, color, 17);
                  Utils.drawText(g, this.subtitle, this.getOwner().x, this.getOwner().y - this.labelOffset - 7, 0, color, 17);
               } else {
                  Utils.drawText(g, this.title, this.getOwner().x, this.getOwner().y - this.labelOffset - 7, 0, color, 17);
               }
            }
         }
      }

      int popupX = this.getOwner().x;
      int popupBaseY = this.getOwner().y - 30;

      // Each active popup is drawn 8 pixels below the one before it, and rises with age until it
      // holds at 33 pixels above its base.
      for(int slot = 0; slot < 5; ++slot) {
         if (this.popupValues[slot] > 0) {
            int popupY;
            if (this.popupAges[slot] < 30) {
               popupY = popupBaseY - this.popupAges[slot];
            } else {
               popupY = popupBaseY - 33;
            }

            if (this.popupTypes[slot] == 4) {
               GameCanvas.imageSet.draw(g, 286, popupX - 13, popupY, 0);
            } else if (this.popupTypes[slot] != 1) {
               // number popup: optional icon, a sign frame, then one frame per digit
               int value = this.popupValues[slot];
               // Below, digitValues[0] is left unused; the sign frame drawn first fills that
               // position, and the digits occupy indices 1..digits-1.
               byte type = this.popupTypes[slot];

               // digits is one more than the number of decimal digits, e.g. 357 is first below
               // 1000 at power 3, so digits is 4. Values of 10^8 or more leave digits at 1 and
               // draw only the sign frame.
               byte digits = 1;
               for(int power = 1; power <= 8; ++power) {
                  if (value < pow10(10, power)) {
                     digits = (byte)(power + 1);
                     break;
                  }
               }

               // The popup is centred on the character at 10 pixels per frame.
               int drawX = popupX - (digits * 10 >> 1);
               byte[] digitValues = new byte[digits];

               // Extracts the digits from the most significant down. For 357 and digits 4: index 1
               // is 357/100 = 3, index 2 is (357-300)/10 = 5, and the last is (357-5*10) % 10 = 7.
               for(int pos = 1; pos < digits; ++pos) {
                  if (pos == 1) {
                     digitValues[pos] = (byte)(value / pow10(10, digits - 2));
                  } else if (pos == digits - 1) {
                     digitValues[pos] = (byte)((value - digitValues[pos - 1] * pow10(10, digits - pos)) % 10);
                  } else {
                     int consumed = 0;

                     for(int prev = 2; prev <= pos; ++prev) {
                        consumed += digitValues[prev - 1] * pow10(10, digits - prev);
                     }

                     digitValues[pos] = (byte)((value - consumed) / pow10(10, digits - pos - 1));
                  }
               }

               // Hostile characters, type 5 and all other types each use their own block of 11
               // images: digit d at base+281+d and the sign at base+291.
               int frameBase;
               if (this.hostile) {
                  frameBase = 6;
               } else if (type == 5) {
                  frameBase = 17;
               } else {
                  frameBase = 28;
               }

               // Types 2 and 3 get a leading icon; types 1 and 4 never reach this branch.
               if (type > 0 && type <= 4) {
                  drawX -= 13;
                  GameCanvas.imageSet.draw(g, type + 282, drawX, popupY, 0);
                  drawX += 25;
               }

               GameCanvas.imageSet.draw(g, frameBase + 281 + 10, drawX, popupY, 0);
               drawX += 10;

               for(int pos = 1; pos < digits; ++pos) {
                  GameCanvas.imageSet.draw(g, frameBase + 281 + digitValues[pos], drawX, popupY, 0);
                  drawX += 10;
               }
            } else {
               GameCanvas.imageSet.draw(g, 283, popupX - 13, popupY, 0);
            }

            // Ages grow by 5 up to 25, then by 2, and the slot is freed once the age passes 35.
            // The ages drawn are 0, 5, …, 25, 27, …, 37, twelve frames in all.
            if (this.popupAges[slot] < 25) {
               this.popupAges[slot] += 5;
            } else if (this.popupAges[slot] > 35) {
               this.popupValues[slot] = 0;
            } else {
               this.popupAges[slot] += 2;
            }

            popupBaseY += 8;
         }
      }

   }

   /**
    * State 100 adds an extra animator frame under the sprite before the sprite itself is painted.
    */
   private void drawSprites(Graphics g) {
      if (this.getOwner() != null) {
         int ownerX = this.getOwner().x;
         int ownerY = this.getOwner().y;
         if (this.state == 100) {
            Effects.getSkillAnimator2().setFrame(74, -1);
            Effects.getSkillAnimator2().update();
            Effects.getSkillAnimator2().setPosition(ownerX, ownerY);
            Effects.getSkillAnimator2().paint(g);
         }

         this.getOwner().paint(g);
         int spriteHeight = this.getOwner().getSubFrame();
         int spriteWidth = this.getOwner().getFrame();
         // xFixed and yFixed carry 8 fraction bits, hence the shift by 8.
         this.getOwner().sheet.computeBounds(tileBounds, spriteWidth, spriteHeight, (int)this.xFixed >> 8, (int)this.yFixed >> 8, 0, 0, 0);
         // redraw the map tiles covering the sprite so foreground layers stay on top
         int left = tileBounds[0] - tileBounds[0] % 16;
         // Left and top round down to the 16-pixel grid, and right and bottom round up past the
         // edge. For example, bounds 20..37 give columns 16 and 32.
         int top = tileBounds[1] - tileBounds[1] % 16;
         int right = (tileBounds[2] + 16) - (tileBounds[2] + 16) % 16;
         int bottom = (tileBounds[3] + 16) - (tileBounds[3] + 16) % 16;
         int ownIndex = TileRenderer.toTileIndex(this.getX(), this.getY());

         for(int tileX = left; tileX < right; tileX += 16) {
            for(int tileY = top; tileY < bottom; tileY += 16) {
               int cell = TileRenderer.toTileIndex(tileX, tileY);
               // Cell types 12 and 13 are treated as 2 and 3.
               byte cellType = TileRenderer.getCellTypeOf(cell);
               if (cellType == 12) {
                  cellType = 2;
               }

               if (cellType == 13) {
                  cellType = 3;
               }

               boolean stacked;
               // Types 1–6 are stacked tiles whose cell index is shifted down (type-1) map rows
               // before the sprite-order test.
               if (stacked = cellType > 0 && cellType < 7) {
                  cell += (cellType - 1) * TileMap.mapWidth;
               }

               if (cell > 0 && (stacked || cellType == 18 || cellType == 19 || cellType == 23 || cellType == 24 || cellType == 25)) {
                  // Within the types accepted above, layer 0 is redrawn only for types 23 and 24.
                  if (!stacked && cellType != 19 && cellType != 18 && cellType != 25 || cellType == 23 || cellType == 24) {
                     TileRenderer.render(g, 0, TileRenderer.getTileIndex(0, tileX / 16, tileY / 16), tileX - TileRenderer.scrollX, tileY - TileRenderer.scrollY, TileRenderer.getTileFlags(0, tileX / 16, tileY / 16));
                  }

                  // Layer 1 is always redrawn for unstacked types 19, 23, 24 and 25; type 18 and
                  // stacked tiles are redrawn only when their cell index is at least one less than
                  // the character's own.
                  if (!stacked && cellType != 18 || cell >= ownIndex - 1) {
                     TileRenderer.render(g, 1, TileRenderer.getTileIndex(1, tileX / 16, tileY / 16), tileX - TileRenderer.scrollX, tileY - TileRenderer.scrollY, TileRenderer.getTileFlags(1, tileX / 16, tileY / 16));
                  }
               }
            }
         }

      }
   }

   /**
    * Probes 8 pixels (2048 in fixed point) ahead: direction 1 below, 2 left and 3 right. Sideways
    * moves also pass if the feet's last row is walkable. Any other direction checks the current
    * point.
    */
   public final boolean canMoveDirection(int direction) {
      int x = (int)this.xFixed;
      int y = (int)this.yFixed;
      if (direction != 1) {
         if (direction == 2) {
            x -= 2048;
            if (TileMap.isWalkableTerrain(x, y, 0)) {
               return true;
            }

            y += 2047; // the feet's last row, still in the tile of a character at its centre
         } else if (direction == 3) {
            x += 2048;
            if (TileMap.isWalkableTerrain(x, y, 0)) {
               return true;
            }

            y += 2047;
         }
      } else {
         y += 2048;
      }

      return TileMap.isWalkableTerrain(x, y, 0);
   }

   /**
    * Centres the scroll offsets on this character.
    */
   public final void updateCamera() {
      TileRenderer.scrollX = this.getX() - GameConfig.halfViewWidth;
      TileRenderer.scrollY = this.getY() - GameConfig.halfViewHeight;
   }

   public byte getRank() {
      return 0;
   }

   /**
    * Maps part ids to frame groups; parts 6–8 and anything above 10 give -1.
    */
   public static final int toFrameIndex(byte part) {
      switch(part) {
      case 0:
         return 0;
      case 1:
         return 1;
      case 2:
         return 3;
      case 3:
         return 5;
      case 4:
         return 4;
      case 5:
         return 2;
      case 9:
         return 6;
      case 10:
         return 7;
      default:
         return -1;
      }
   }

   /**
    * Must run before any image loading, since loadImages() and clearFrames() write into these
    * arrays.
    */
   public final void initFrames() {
      this.frames = new Image[8][];

      for(int group = 0; group < this.frames.length; ++group) {
         this.frames[group] = new Image[frameCount(group)];
      }

   }

   /**
    * Empties the shared cache and counts for every character without sending any release. Both
    * frames and stats must already exist.
    */
   public final void resetAll() {
      this.animFrame = 0;
      this.forcedAnim = 0;
      this.attachTo((byte)0, SpriteRegistry.getCharacterSprite());

      for(int group = 0; group < 8; ++group) {
         this.clearFrames(group, 0, frameCount(group));
      }

      for(int index = this.stats.length - 1; index >= 0; --index) {
         this.stats[index] = -1;
      }

      imageCache.clear();
      imageRefCounts.clear();
   }

   private static int frameCount(int group) {
      return FRAME_RANGES[group][1] - FRAME_RANGES[group][0] + 1;
   }

   /**
    * newStats needs at least stats.length entries. Index 1 is stored before index 2 is reached, so
    * the body load uses the new stats[1] as its type. For indices 4, 6, 7 and 9 a new -1 is
    * ignored and the old image stays, while 5, 8 and 10 release their group.
    */
   public final void applyStats(short[] newStats) {
      int count = this.stats.length;

      for(int index = 0; index < count; ++index) {
         short value = newStats[index];
         if (this.stats[index] != value) {
            if (index == 2) {
               this.loadBodyImages(this.stats[1], value, this.stats[index]);
            } else if (index == 3) {
               this.loadBodyImages(-10, value, this.stats[index]);
            } else if (index == 4) {
               if (value != -1) {
                  this.loadFrame(toFrameIndex((byte)1), value, this.stats[index]);
               }
            } else if (index == 5) {
               this.loadFrame(toFrameIndex((byte)5), value, this.stats[index]);
            } else if (index == 6) {
               if (value != -1) {
                  this.loadFrame(toFrameIndex((byte)2), value, this.stats[index]);
               }
            } else if (index == 7) {
               if (value != -1) {
                  this.loadFrame(toFrameIndex((byte)3), value, this.stats[index]);
               }
            } else if (index == 8) {
               this.loadFrame(toFrameIndex((byte)10), value, this.stats[index]);
            } else if (index == 9) {
               if (value != -1) {
                  this.loadFrame(toFrameIndex((byte)4), value, this.stats[index]);
               }
            } else if (index == 10) {
               this.loadFrame(toFrameIndex((byte)9), value, this.stats[index]);
            }
         }

         this.stats[index] = value;
      }

   }

   /**
    * Any body type other than -10 first clears body frames 0–40. Type -10 works only on frames 42
    * and 43. Each type copies its images at its own offset; types 1, 6, 7 and 10 also take three
    * images from this.sheet. An unlisted type loads nothing and keeps the old reference.
    */
   private void loadBodyImages(int bodyType, short newId, short oldId) {
      String newKey = String.valueOf(newId);
      String oldKey = String.valueOf(oldId);
      if (bodyType != -10) {
         this.clearFrames(0, 0, FRAME_RANGES[0][1] - 2);
      }

      switch(bodyType) {
      case -10:
         if (newId == -1) {
            this.clearFrames(0, FRAME_RANGES[0][1] - 1, 2);
            adjustRef(oldKey, false);
         } else {
            this.loadImages(newKey, oldKey, FRAME_RANGES[0][1] - 1, true);
         }
         break;
      case 0:
         if (newId == -1) {
            adjustRef(oldKey, false);
         } else {
            this.loadImages(newKey, oldKey, 30, true);
         }
         break;
      case 1:
         if (newId == -1) {
            adjustRef(oldKey, false);
            return;
         }

         this.loadImages(newKey, oldKey, 18, true);
         this.frames[0][3] = this.sheet.images[3];
         this.frames[0][4] = this.sheet.images[4];
         this.frames[0][5] = this.sheet.images[5];
         break;
      case 5:
         if (newId == -1) {
            adjustRef(oldKey, false);
         } else {
            this.loadImages(newKey, oldKey, 36, true);
         }
         break;
      case 6:
         if (newId == -1) {
            adjustRef(oldKey, false);
            return;
         }

         this.loadImages(newKey, oldKey, 15, true);
         this.frames[0][3] = this.sheet.images[3];
         this.frames[0][4] = this.sheet.images[4];
         this.frames[0][5] = this.sheet.images[5];
         break;
      case 7:
         if (newId == -1) {
            this.clearFrames(0, 0, 3);
            adjustRef(oldKey, false);
         } else {
            this.loadImages(newKey, oldKey, 12, true);
            this.frames[0][0] = this.sheet.images[0];
            this.frames[0][1] = this.sheet.images[1];
            this.frames[0][2] = this.sheet.images[2];
         }
         break;
      case 8:
         if (newId == -1) {
            adjustRef(oldKey, false);
         } else {
            this.loadImages(newKey, oldKey, 21, true);
         }
         break;
      case 9:
         if (newId == -1) {
            adjustRef(oldKey, false);
            return;
         }

         this.loadImages(newKey, oldKey, 27, true);
         break;
      case 10:
         if (newId == -1) {
            this.clearFrames(0, 6, 3);
            adjustRef(oldKey, false);
         } else {
            this.loadImages(newKey, oldKey, 9, true);
            this.frames[0][6] = this.sheet.images[6];
            this.frames[0][7] = this.sheet.images[7];
            this.frames[0][8] = this.sheet.images[8];
         }
         break;
      case 19:
         if (newId == -1) {
            adjustRef(oldKey, false);
            return;
         }

         this.loadImages(newKey, oldKey, 21, true);
         // Type 19 reuses frames 21–23 for 24–26; types 20 and 21 below do the same three frames
         // later.
         this.frames[0][24] = this.frames[0][21];
         this.frames[0][25] = this.frames[0][22];
         this.frames[0][26] = this.frames[0][23];
         break;
      case 20:
         if (newId == -1) {
            adjustRef(oldKey, false);
            return;
         }

         this.loadImages(newKey, oldKey, 36, true);
         this.frames[0][39] = this.frames[0][36];
         this.frames[0][40] = this.frames[0][37];
         this.frames[0][41] = this.frames[0][38];
         break;
      case 21:
         if (newId == -1) {
            adjustRef(oldKey, false);
            return;
         }

         this.loadImages(newKey, oldKey, 30, true);
         this.frames[0][33] = this.frames[0][30];
         this.frames[0][34] = this.frames[0][31];
         this.frames[0][35] = this.frames[0][32];
      }

   }

   /**
    * A null group is skipped; otherwise count entries from start are nulled.
    */
   private void clearFrames(int group, int start, int count) {
      if (this.frames[group] != null) {
         int end = start + count;

         for(int index = start; index < end; ++index) {
            this.frames[group][index] = null;
         }

      }
   }

   /**
    * The group receives the cached array itself, so characters sharing an id share one Image[].
    */
   private void loadFrame(int group, short newId, short oldId) {
      String newKey = String.valueOf(newId);
      String oldKey = String.valueOf(oldId);
      if (newId == -1) {
         adjustRef(oldKey, false);
         this.frames[group] = null;
      } else {
         this.loadImages(newKey, oldKey, group, false);
      }

   }

   /**
    * Cache first, then local resources. Failing both, it falls back to the base id of the key's
    * range, e.g. 523 uses 401; ids 7001–8000 have no base. Whatever is found is cached under the
    * requested key. The key must parse as an integer.
    */
   private boolean loadImages(String key, String oldKey, int target, boolean intoBody) {
      Image[] images = null;
      if (imageCache.containsKey(key)) {
         images = (Image[])imageCache.get(key);
      } else {
         if (Utils.isLocalLoadEnabled()) {
            images = loadSprite(key);
         }

         if (images == null) {
            // fall back to the base sprite of the id's range
            int parsed = Integer.parseInt(key);
            int fallback;
            if (parsed <= 200) {
               fallback = 1;
            } else if (parsed <= 400) {
               fallback = 201;
            } else if (parsed <= 600) {
               fallback = 401;
            } else if (parsed <= 800) {
               fallback = 601;
            } else if (parsed <= 1000) {
               fallback = 801;
            } else if (parsed <= 1200) {
               fallback = 1001;
            } else if (parsed <= 1400) {
               fallback = 1201;
            } else if (parsed <= 1600) {
               fallback = 1401;
            } else if (parsed <= 1800) {
               fallback = 1601;
            } else if (parsed <= 2000) {
               fallback = 1801;
            } else if (parsed <= 2200) {
               fallback = 2001;
            } else if (parsed <= 2400) {
               fallback = 2201;
            } else if (parsed <= 2600) {
               fallback = 2401;
            } else if (parsed <= 2700) {
               fallback = 2601;
            } else if (parsed <= 2800) {
               fallback = 2701;
            } else if (parsed <= 3000) {
               fallback = 2801;
            } else if (parsed <= 3500) {
               fallback = 3001;
            } else if (parsed <= 4000) {
               fallback = 3501;
            } else if (parsed <= 4500) {
               fallback = 4001;
            } else if (parsed <= 5000) {
               fallback = 4501;
            } else if (parsed <= 5500) {
               fallback = 5001;
            } else if (parsed <= 6000) {
               fallback = 5501;
            } else if (parsed <= 6500) {
               fallback = 6001;
            } else if (parsed <= 7000) {
               fallback = 6501;
            } else if (parsed > 8000) {
               fallback = 8001;
            } else {
               fallback = -1;
            }

            if (fallback > 0) {
               String base = String.valueOf(fallback);
               if (imageCache.containsKey(base)) {
                  images = (Image[])imageCache.get(base);
               } else {
                  images = loadSprite(base);
               }
            }
         }

         if (images != null) {
            imageCache.put(key, images);
         }
      }

      if (images != null) {
         // The new key is acquired before the old one is released. On failure nothing changes and
         // false is returned.
         adjustRef(key, true);
         adjustRef(oldKey, false);
         if (intoBody) {
            // The copy at target must fit in the 44-entry body group.
            System.arraycopy(images, 0, this.frames[0], target, images.length);
         } else {
            this.frames[target] = images;
         }

         return true;
      } else {
         return false;
      }
   }

   // reference-counts cached sprite images; the last release drops them from the cache
   private static synchronized void adjustRef(String key, boolean acquire) {
      // Releasing a key with no count does nothing. When a count falls to 0 the entry is dropped
      // from both tables and the key is sent over the network connection.
      if (!key.equals(String.valueOf(-1))) {
         String countText;
         if ((countText = (String)imageRefCounts.get(key)) != null) {
            int count = Integer.parseInt(countText);
            if (acquire) {
               ++count;
            } else {
               --count;
            }

            if (count != 0) {
               imageRefCounts.put(key, String.valueOf(count));
            } else {
               imageRefCounts.remove(key);
               imageCache.remove(key);
               GameCanvas.netConnection.send(67112977, key);
            }
         } else if (acquire) {
            imageRefCounts.put(key, "1");
         }

      }
   }

   /**
    * Reads "/tempgl/<key>.bsprite" into the shared loader and keeps its images only if the first
    * image exists.
    */
   private static Image[] loadSprite(String key) {
      loader.loadFromResource(new StringBuffer().append("/tempgl/").append(key).append(".bsprite").toString());
      Image[] images = null;
      if (loader.images != null) {
         images = loader.images;
      }

      loader.release();
      loader.releaseImages();
      return images != null && images[0] != null ? images : null;
   }

   /**
    * Stores decoded sprite bytes under the id, replacing any entry, without touching the reference
    * counts.
    */
   public static void cacheSprite(int spriteId, byte[] data) {
      loader.loadFromBytes(data);
      Image[] images = null;
      if (loader.images != null) {
         images = loader.images;
      }

      loader.release();
      loader.releaseImages();
      if (images != null && images[0] != null) {
         imageCache.put(String.valueOf(spriteId), images);
      }

   }

   /**
    * A new push is accepted only once the previous one has fully decayed, so pushes never stack.
    */
   public final void setKnockback(byte amount) {
      if (this.knockback <= 0) {
         this.knockback = amount;
      }
   }

   /**
    * paint() reads this for hostile kind 2 labels.
    */
   public boolean isCritical() {
      return false;
   }

   public boolean isBlocked() {
      return false;
   }

   public void onTick() {
   }
}
