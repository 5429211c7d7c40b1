/*
 * Converts between lists of boxed bytes and ByteBuffers, and packs ints, floats and longs into
 * little-endian byte lists. Each getBytesFrom helper fills a buffer sized exactly for its
 * arguments and passes it to toArrayList. toByteBuffer goes the other way, so callers such as
 * DebugResult can read fields back with getInt.
 */
package com.qualcomm.qti.biometrics.fingerprint.service;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ByteBufferUtils {
    static public ByteBuffer toByteBuffer(ArrayList<Byte> byteList) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(byteList.size());
        // Byte order matters only for multi-byte reads the caller makes later. For example, bytes
        // 01 00 00 00 read back with getInt give 1.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (byte b : byteList) {
            byteBuffer.put(b);
        }
        ((Buffer) byteBuffer).rewind();
        // The buffer was rewound to position 0 just above, so the caller's first get reads byte 0
        // instead of failing at the limit.
        return byteBuffer;
    }

    static public ArrayList<Byte> toArrayList(ByteBuffer buf) {
        ArrayList<Byte> list = new ArrayList<>();
        ((Buffer) buf).rewind();
        // array() returns the whole backing array, so every byte up to capacity is copied,
        // whatever the position or limit.
        for(byte b : buf.array()) {
            list.add(Byte.valueOf(b));
        }
        return list;
    }

    public static ArrayList<Byte> getBytesFromInt(Integer...integers) {
        // Capacity is 4 bytes per int, so the buffer is exactly full after the loop. For example,
        // getBytesFromInt(1, 2) yields 01 00 00 00 02 00 00 00.
        ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES * integers.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (int n : integers) {
            buf.putInt(n);
        }
        return toArrayList(buf);
    }

    public static ArrayList<Byte> getBytesFromFloat(Float...floats) {
        ByteBuffer buf = ByteBuffer.allocate(Float.BYTES * floats.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (float f : floats) {
            buf.putFloat(f);
        }
        return toArrayList(buf);
    }

    public static ArrayList<Byte> getBytesFromLong(Long...longs) {
        ByteBuffer buf = ByteBuffer.allocate(Long.BYTES * longs.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        for (long l : longs) {
            buf.putLong(l);
        }
        return toArrayList(buf);
    }
}
