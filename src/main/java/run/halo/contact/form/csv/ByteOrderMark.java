package run.halo.contact.form.csv;

/**
 * Byte order marks the export can put before its text.
 */
public enum ByteOrderMark {
    UTF_8(0xEF, 0xBB, 0xBF);

    private final byte[] bytes;

    ByteOrderMark(int... bytes) {
        this.bytes = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            this.bytes[i] = (byte) bytes[i];
        }
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
