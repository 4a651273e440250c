package alneto.chatcraft.client.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signatures a server may name by index, in place of the whole signature, in the last-seen entries of a
 * player message (from 1.19.3). After each player message, server and client put that message's own signature,
 * then its last-seen signatures from the newest, in front, and keep the older entries that are not repeated behind
 * them, so both sides number the entries alike.
 */
public class SignatureCache {
    private static final int CAPACITY = 128;
    private List<byte[]> entries = new ArrayList<>();

    /** The signature at this index, or null when the cache holds none there. */
    public byte[] get(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public void push(List<byte[]> lastSeen, byte[] signature) {
        List<byte[]> pushed = new ArrayList<>();
        if (signature != null) pushed.add(signature);
        for (int i = lastSeen.size() - 1; i >= 0; i--) {
            if (lastSeen.get(i) != null) pushed.add(lastSeen.get(i));
        }
        List<byte[]> next = new ArrayList<>(pushed);
        for (byte[] old : entries) {
            if (next.size() < CAPACITY && pushed.stream().noneMatch(it -> Arrays.equals(it, old))) next.add(old);
        }
        entries = next;
    }
}
