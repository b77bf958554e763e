// Stand-in for Minecraft's RegistryFriendlyByteBuf (host stand-in): the calls Payloads makes, over plain bytes.
package net.minecraft.network;

import java.io.*;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;

/**
 * A buffer here either writes or reads: the no-argument one only collects bytes for toByteArray,
 * and the byte-array one only reads. Netty's ByteBuf, behind Minecraft's class, can read back what
 * was written.
 */
public class RegistryFriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    private interface Io<T> { T run() throws IOException; }
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final DataInputStream in;

    public RegistryFriendlyByteBuf() { in = null; }
    public RegistryFriendlyByteBuf(byte[] data) { in = new DataInputStream(new ByteArrayInputStream(data)); }

    public byte[] toByteArray() { return bytes.toByteArray(); }
    public int readableBytes() { return io(in::available); }

    private <T> T io(Io<T> op) {
        try {
            return op.run();
        } catch (EOFException e) {
            throw new IndexOutOfBoundsException("read past the end of the buffer");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    private RegistryFriendlyByteBuf w(Io<?> op) { io(op); return this; }

    public RegistryFriendlyByteBuf writeInt(int v) { return w(() -> { out.writeInt(v); return null; }); }
    public int readInt() { return io(in::readInt); }
    public RegistryFriendlyByteBuf writeBoolean(boolean v) { return w(() -> { out.writeBoolean(v); return null; }); }
    public boolean readBoolean() { return io(in::readBoolean); }
    public RegistryFriendlyByteBuf writeFloat(float v) { return w(() -> { out.writeFloat(v); return null; }); }
    public float readFloat() { return io(in::readFloat); }
    public RegistryFriendlyByteBuf writeDouble(double v) { return w(() -> { out.writeDouble(v); return null; }); }
    public double readDouble() { return io(in::readDouble); }

    public RegistryFriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { bytes.write((v & 0x7F) | 0x80); v >>>= 7; }
        bytes.write(v);
        return this;
    }
    public int readVarInt() {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            int b = io(in::readUnsignedByte);
            v |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public RegistryFriendlyByteBuf writeUtf(String s) {
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalArgumentException("String too big (" + s.length() + " > " + MAX_STRING_LENGTH + ")");
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }
    public String readUtf() {
        String s = new String(readByteArray(MAX_STRING_LENGTH * 3), StandardCharsets.UTF_8);
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalStateException("String too long");
        return s;
    }

    /**
     * Writes three 4-byte ints, 12 bytes in all, whereas Minecraft packs the position into one
     * 8-byte long.
     */
    public RegistryFriendlyByteBuf writeBlockPos(BlockPos p) { return writeInt(p.getX()).writeInt(p.getY()).writeInt(p.getZ()); }
    public BlockPos readBlockPos() { return new BlockPos(readInt(), readInt(), readInt()); }
    public RegistryFriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public RegistryFriendlyByteBuf writeByteArray(byte[] data) { writeVarInt(data.length); bytes.writeBytes(data); return this; }
    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        if (n < 0 || n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        if (n > readableBytes()) throw new IndexOutOfBoundsException("ByteArray of " + n + " bytes, only " + readableBytes() + " left");
        return io(() -> in.readNBytes(n));
    }
}
