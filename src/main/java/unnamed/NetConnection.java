package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The queue of packets for the server. Each packet is int type, int length,
 * then length bytes; send writes the body that the caller has just set up.
 */
public final class NetConnection {

    /**
     * Holds whole packets back to back until take() drains them.
     */
    private ByteArrayOutputStream queue = new ByteArrayOutputStream();

    public synchronized void send(int type, String arg) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            PlayerCharacter player = PlayerCharacter.getInstance();
            GameCharacter target = ActorRegistry.currentTarget;
            switch (type) {
                case 0x3000000: // position
                    out.writeInt(player.getX());
                    out.writeInt(player.getY());
                    out.writeByte(player.facing);
                    break;
                case 0x2000001: // enter the zone
                    out.writeByte(TileMap.zoneIndex);
                    break;
                case 0x6000018: // pick up
                    out.writeLong(PlayerCharacter.pickupId);
                    break;
                case 0x6000019: // loot
                    out.writeByte(PlayerCharacter.pickMode);
                    break;
                case 0x7000001: // skill played
                case 0x7000004: // skill started
                    // While a cast is in progress the skill byte is 0. With no target the id is 0.
                    out.writeByte(player.castingNow ? 0 : player.currentSkillId());
                    out.writeLong(target == null ? 0 : target.id);
                    break;
                case 0xc000001: // talk
                case 0x8000005: // gather
                    // These types need a current target. With none, the NullPointerException is
                    // not caught here and nothing is queued.
                    out.writeLong(target.id);
                    break;
                case 0x2000000e: // reply
                    out.writeUTF(player.targetName);
                    break;
                default:
                    // Other types carry arg as UTF when it is given. A null arg gives an empty
                    // body of length 0.
                    if (arg != null) {
                        out.writeUTF(arg);
                    }
            }
            // The body is built in its own buffer first so its size is known for the length field.
            DataOutputStream q = new DataOutputStream(queue);
            q.writeInt(type);
            q.writeInt(body.size());
            q.write(body.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the queued packets and empties the queue.
     */
    synchronized byte[] take() {
        // Both methods lock the instance, so a packet being written is never split across two
        // takes.
        byte[] packets = queue.toByteArray();
        queue.reset();
        return packets;
    }
}
