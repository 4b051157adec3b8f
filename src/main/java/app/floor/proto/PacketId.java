/*
 * Identifies a packet by type, sequence and id bytes. matches compares only those three and
 * ignores session, tokenBytes and keyBytes.
 */
package app.floor.proto;

public class PacketId {

    /** Compares type, sequence and the leading id bytes (4 for type 0, otherwise 16) */
    public boolean matches(PacketId other) {
        if (other == null) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (this.sequence != other.sequence) {
            return false;
        }
        final int lengthToCheck = type == 0 ? 4 : 16;
        // Id arrays that are too short never match: a type-1 id of 10 bytes fails here, while a
        // 20-byte one is compared only on its first 16.
        if (lengthToCheck > idBytes.length || lengthToCheck > other.idBytes.length) {
            return false;
        }
        for (int i = 0; i < lengthToCheck; i++) {
            if (idBytes[i] != other.idBytes[i]) {
                return false;
            }
        }
        return true;
    }

    public int session;
    public byte[] tokenBytes;
    public byte[] idBytes;
    public byte[] keyBytes;
    public int sequence;
    public int type;
}
