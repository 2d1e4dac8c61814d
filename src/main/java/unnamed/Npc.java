/*
 * Represents a character loaded from a binary record. readState decodes fields in a fixed order,
 * binds a new FramePlayer to the sprite sheet registered under the record's label, places the
 * character and adds it to ActorRegistry. paint draws the base character and then, for effect
 * types 1 to 4, an overlay from the shared skill animator above it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Npc extends GameCharacter {
    private boolean airborne;
    private boolean grounded;
    public byte effectType;
    public static byte baseSpeed = 80;
    public String[] skillNames;

    public Npc() {
        this.kind = 2;
    }

    /**
     * Fields must be read in exactly this order; a read failure is printed, leaves the fields read
     * so far set, and skips registration with ActorRegistry.
     */
    public final void readState(DataInputStream stream) {
        try {
            this.id = stream.readLong();
            this.label = stream.readUTF();
            FramePlayer framePlayer = new FramePlayer();
            // lookup gives null when no sheet is registered under this label.
            this.sheet = SpriteRegistry.lookup(this.label);
            this.setOwner(framePlayer);
            this.getOwner().setSheet(this.sheet);
            int px = stream.readInt();
            int py = stream.readInt();
            this.setX(px);
            this.setY(py);
            this.hostile = stream.readByte() == 1;
            this.variant = stream.readByte();
            this.hitPoints = stream.readShort();
            this.text = stream.readUTF();

            this.width = stream.readShort();
            this.life = stream.readInt();
            this.mana = stream.readInt();
            this.maxLife = stream.readInt();
            this.maxMana = stream.readInt();
            // One byte of the record is read and discarded to keep the following fields aligned.
            stream.readByte();
            this.moveSpeeds[0] = stream.readByte();
            // Speeds of 10 or more are clamped to 8, and the second speed is half the first: 12
            // gives 8 and 4, 7 gives 7 and 3.
            if (this.moveSpeeds[0] >= 10) {
                this.moveSpeeds[0] = 8;
            }
            this.moveSpeeds[1] = (byte) (this.moveSpeeds[0] >> 1);
            this.effectType = stream.readByte();
            this.grounded = stream.readBoolean();
            this.airborne = stream.readBoolean();
            this.frame = (short) TileMap.pixelToTileY(this.getX());
            this.homeY = this.targetY = this.frame;
            this.homeX = (short) TileMap.pixelToTileX(this.getY());
            this.height = this.targetX = this.homeX;

            ActorRegistry.add(this);
            this.setFacing((byte) 1);
            this.setAnimState(0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.effectType != 0 && this.effectType < 5) {
            // The overlay frame is 10 plus the effect type, so type 3 shows frame 13, placed
            // labelOffset above the screen position.
            Effects.getSkillAnimator().setFrame(10 + this.effectType, -1);
            Effects.getSkillAnimator().resetFrame();
            Effects.getSkillAnimator().setPosition(this.getScreenX(), this.getScreenY() - this.labelOffset);
            Effects.getSkillAnimator().paint(graphics);
        }

    }

    public final byte getType() {
        // Effect types 5, 6 and 9 yield -1; every other value yields 0.
        return (byte) (this.effectType == 5 || this.effectType == 6 || this.effectType == 9 ? -1 : 0);
    }

    public final boolean isCritical() {
        return this.airborne;
    }

    public final boolean isBlocked() {
        return this.grounded;
    }
}
