package run.halo.contact.form.csv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Yields the bytes of the given byte order marks, then the wrapped stream's.
 *
 * <p>The export closes this stream before the response reads it, so closing only closes the
 * wrapped stream and keeps the unread bytes; a ByteArrayInputStream ignores the close.
 */
public class BOMInputStream extends InputStream {

    private final InputStream in;

    private final byte[] bom;

    private int bomPosition;

    private BOMInputStream(InputStream in, byte[] bom) {
        this.in = in;
        this.bom = bom;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int read() throws IOException {
        if (bomPosition < bom.length) {
            return bom[bomPosition++] & 0xFF;
        }
        return in.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0 || bomPosition >= bom.length) {
            return in.read(buffer, offset, length);
        }
        int count = Math.min(length, bom.length - bomPosition);
        System.arraycopy(bom, bomPosition, buffer, offset, count);
        bomPosition += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public static class Builder {

        private InputStream inputStream;

        private final ByteArrayOutputStream boms = new ByteArrayOutputStream();

        public Builder inputStream(InputStream inputStream) {
            this.inputStream = inputStream;
            return this;
        }

        public Builder boms(ByteOrderMark... byteOrderMarks) {
            for (var byteOrderMark : byteOrderMarks) {
                boms.writeBytes(byteOrderMark.getBytes());
            }
            return this;
        }

        public BOMInputStream build() {
            return new BOMInputStream(inputStream, boms.toByteArray());
        }
    }
}
