/*
 * A companion actor that follows its leader by replaying a ten-entry trail of positions and
 * facings. Each update it moves to the oldest entry and appends the target's current spot, so it
 * runs ten updates behind. The constructor reads its fields from the stream, finds the leader by
 * id and seeds the trail, and resetPosition places and registers it. paint adds the name label and
 * a short level-up tooltip.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import main.GameCanvas;
import main.Utils;

public final class Pet extends GameCharacter
{
    /**
     * Index 0 holds the oldest entry, which is the next spot to move to, and index 9 holds the
     * newest.
     */
    private short[][] history = new short[10][3];
    public long playerId;
    GameCharacter leader;
    GameCharacter target;
    public int textColor = 0x55FE;
    public String[] levelUpText = {"升级了！"};
    boolean moving = true;
    public boolean showLevelUp;
    short prevTileX;
    short prevTileY;
    int pendingSteps;

    public Pet(DataInputStream dis) {
        kind = 9;
        try {
            playerId = dis.readLong();
            hitPoints = dis.readShort();
            text = dis.readUTF();
            level = (byte) dis.readShort();
            FramePlayer framePlayer = new FramePlayer();
            sheet = Effects.getBaoXiongSprites();
            setOwner(framePlayer);
            getOwner().setSheet(sheet);
            textColor = dis.readInt();
            pendingSteps = 9;
            // The leader must already be registered under playerId, and the pet links itself as
            // the leader's sprite.
            target = leader = ((GameCharacter) ActorRegistry.findById(playerId));
            leader.sprite = this;

            // Seeds the trail as a line along the leader's facing. The first push, i = 9, ends in
            // index 0 nine speed steps away, and the last, i = 0, lands on the leader's own spot
            // in index 9.
            if (leader.facing == 0) {
                for (int i = 9; i >= 0; --i) {
                    pushTrail(leader.getX(), leader.getY() + i * moveSpeeds[1], 0);
                }
            }

            if (leader.facing == 1) {
                for (int i = 9; i >= 0; --i) {
                    pushTrail(leader.getX(), leader.getY() - i * moveSpeeds[1], 1);
                }
            }

            if (leader.facing == 2) {
                for (int i = 9; i >= 0; --i) {
                    pushTrail(leader.getX() + i * moveSpeeds[0], leader.getY(), 2);
                }
            }

            if (leader.facing == 3) {
                for (int i = 9; i >= 0; --i) {
                    pushTrail(leader.getX() - i * moveSpeeds[0], leader.getY(), 3);
                }
            }

            // Outside state 4, the local player's pet is not placed or registered here.
            if (GameCanvas.gameState ==4) {
                resetPosition();
            } else if (leader.id != PlayerCharacter.getInstance().id) {
                resetPosition();
            }

            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
    }

    public final void resetPosition() {
        moveToTile(history[0][0], history[0][1]);
        // Tile coordinates come from the oldest trail entry and are also saved as the previous
        // tile, so update sees no change on its first call.
        targetX = frame = TileMap.pixelToTileY(history[0][0]);
        prevTileX = frame;
        targetY = height = TileMap.pixelToTileX(history[0][1]);
        prevTileY = height;
        setFacing(leader.facing);
        moveSpeeds[0] = 4;
        moveSpeeds[1] = 4;
        ActorRegistry.add(this);
    }

    // 将新的位置压入轨迹末尾，最早的一条被移出
    private void pushTrail(int x, int y, int facing) {
        for (int i = 0; i < 9; ++i) {
            history[i][0] = history[i + 1][0];
            history[i][1] = history[i + 1][1];
            history[i][2] = history[i + 1][2];
        }

        // Coordinates are narrowed to short, so values beyond the short range wrap.
        history[9][0] = (short) x;
        history[9][1] = (short) y;
        history[9][2] = (short) facing;
    }

    public final void update() {
        if (moving) {
            moveToTile(history[0][0], history[0][1]);
            setFacing( (byte) history[0][2]);
            setAnimState(animState); // the drawn frame turns with the pet
            // The spot is offset 10 pixels up and left of the target. With ten entries, the pet
            // reaches each spot ten updates after it was pushed.
            pushTrail(target.getX() - 10, target.getY() - 10, target.facing);
        } else {
            step(false);
        }

        if (animState==0) {
            if (target == leader) {
                moving = true;
                // All ten entries get the same spot, so the next update moves the pet straight
                // beside the leader.
                for (int i = 9; i >= 0; --i) {
                    pushTrail(leader.getX() - 10, leader.getY() - 10, target.facing);
                }
                setAnimState(1);
            } else {
                setAnimState(4);
            }
        } else if (animState==4) {
            faceToward(this, target);
        }
        setPosition(TileMap.pixelToTileX(this.getY()), TileMap.pixelToTileY(this.getX()));
        if (frame != prevTileX || height != prevTileY) {
            prevTileX = frame;
            prevTileY = height;
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (Sprite.counter == 0) {
            Utils.drawText(g, text, getScreenX(), getScreenY() - labelOffset, 0, textColor, 17);
        } else if (playerId == PlayerCharacter.getInstance().id) {
            Utils.drawText(g, text, getScreenX(), getScreenY() - labelOffset, 0, textColor, 17);
        }

        if (showLevelUp) {
            Element.drawTooltip(g, levelUpText, levelUpText[0].length() * TextBox.charWidth, TextBox.lineHeight + 1, getScreenX() - (levelUpText[0].length() * TextBox.charWidth >> 1), getScreenY() - labelOffset - TextBox.lineHeight - 1, (byte) 0);
            // Clears the tooltip on the first frame whose count ends in 9, so it lasts at most ten
            // frames.
            if (FrameClock.frameCount % 10 > 8) {
                showLevelUp = false;
            }
        }
    }
}
