package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import main.LoadingIcon;

public final class GameState extends Monster {

   public GameState() {
      states = new short[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      mode = 0;
      FramePlayer framePlayer;
      (framePlayer = new FramePlayer()).setOwner(this);
      session = Screen.getSpriteRegistry();
      this.initFrames();
      this.setOwner(framePlayer);
      this.getOwner().setSheet(session);
      this.getOwner().setListener(state2);
   }

   public void readState(DataInputStream stream) {
      try {
         savedTime = stream.readLong();
         setX(stream.readInt());
         setY(stream.readInt());
         enabled = stream.readByte() == 1;
         level = stream.readByte();
         flags = stream.readByte();
         slot = stream.readByte();
         count = stream.readShort();
         name = stream.readUTF();
         tag = stream.readUTF();
         if (tag.equals("")) {
            tag = null;
         }

         title = stream.readUTF();
         title = title + name;
         offsetX = stream.readInt();
         offsetY = stream.readInt();
         sizeX = stream.readInt();
         sizeY = stream.readInt();
         setState2(stream.readByte());
         bits[0] = stream.readByte();
         bits[1] = (byte)(bits[0] >> 1);
         // unused byte in the stream
         stream.readByte();
         setSprite(LoadingIcon.read(stream, 11));
         this.direction = (byte)this.getTileIndex();
         this.sprite2 = this.spriteX = TileMap.pixelToTileY(this.getX());
         this.tileX = this.tileY = TileMap.pixelToTileX(this.getY());
         this.getOwner().setPosition(this.getX() - TileRenderer.scrollX, this.getY() - TileRenderer.scrollY);
         ActorRegistry.add(this);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public byte getRank() {
      return (byte)this.states[0];
   }

   public void onTick() {
      if (PlayerCharacter.getInstance().findTarget(savedTime) != null) {
         // keep only stat 4 while the target exists
         this.applyStats(new short[]{-1, -1, -1, -1, this.states[4], -1, -1, -1, -1, -1, -1});
      } else {
         this.applyStats(new short[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
         cache = null;
      }

      Runtime.getRuntime().gc();
   }
}
