/*
 * Models another player's character. The constructor attaches a frame player to the shared
 * character sheet. readState then fills the fields from a stream in a fixed order and registers
 * the actor. onTick resets the stats depending on whether the local player still finds this id as
 * a target.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.Utils;

public final class OtherPlayer extends GameCharacter {

   public OtherPlayer() {
      // Eleven slots, matching the 11 shorts read in readState and the arrays in onTick; slot 0 is
      // the rank.
      stats = new short[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      kind = 0;
      FramePlayer framePlayer;
      (framePlayer = new FramePlayer()).setListener(this);
      sheet = SpriteRegistry.getCharacterSprite();
      this.initFrames();
      this.setOwner(framePlayer);
      this.getOwner().setSheet(sheet);
      this.getOwner().play(animState);
   }

   /**
    * The field order must match the writer; on an IOException, fields read so far stay set and the
    * actor is not registered.
    */
   public void readState(DataInputStream stream) {
      try {
         id = stream.readLong();
         setX(stream.readInt());
         setY(stream.readInt());
         hostile = stream.readByte() == 1;
         variant = stream.readByte();
         tier = stream.readByte();
         level = stream.readByte();
         hitPoints = stream.readShort();
         text = stream.readUTF();
         subtitle = stream.readUTF();
         // An empty subtitle is stored as null.
         if (subtitle.equals("")) {
            subtitle = null;
         }

         title = stream.readUTF();
         // The title read is a prefix of text, so "Sir " plus "Bob" gives "Sir Bob".
         title = title + text;
         life = stream.readInt();
         mana = stream.readInt();
         maxLife = stream.readInt();
         maxMana = stream.readInt();
         setState2(stream.readByte());
         moveSpeeds[0] = stream.readByte();
         // The second speed is half the first by a signed shift, so 9 gives 4.
         moveSpeeds[1] = (byte)(moveSpeeds[0] >> 1);
         // unused byte in the stream
         stream.readByte();
         applyStats(Utils.read(stream, 11));
         this.labelOffset = (byte)this.getTileIndex();
         this.targetY = this.frame = TileMap.pixelToTileY(this.getX());
         this.targetX = this.height = TileMap.pixelToTileX(this.getY());
         // The screen position is the world position minus the current scroll.
         this.getOwner().setPosition(this.getX() - TileRenderer.scrollX, this.getY() - TileRenderer.scrollY);
         ActorRegistry.add(this);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public byte getRank() {
      return (byte)this.stats[0];
   }

   public void onTick() {
      if (PlayerCharacter.getInstance().findTarget(id) != null) {
         // keep only stat 4 while the target exists
         this.applyStats(new short[]{-1, -1, -1, -1, this.stats[4], -1, -1, -1, -1, -1, -1});
      } else {
         // With no target found, every stat goes to -1 and the frames are dropped.
         this.applyStats(new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
         frames = null;
      }

      Runtime.getRuntime().gc();
   }
}
