/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Puts the date and time in front of every line written through it. */
public class TimeStampedOutputStream extends FilterOutputStream {

    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
    private boolean mAtLineStart = true;

    public TimeStampedOutputStream(OutputStream pOut) {
        super(pOut);
    }

    @Override
    public synchronized void write(int pByte) throws IOException {
        if (mAtLineStart) {
            out.write(mFormat.format(new Date()).getBytes(StandardCharsets.UTF_8));
            mAtLineStart = false;
        }
        out.write(pByte);
        if (pByte == '\n') {
            mAtLineStart = true;
            out.flush();
        }
    }

    @Override
    public synchronized void write(byte[] pBytes, int pOff, int pLen) throws IOException {
        for (int i = pOff; i < pOff + pLen; i++) {
            write(pBytes[i]);
        }
    }
}
