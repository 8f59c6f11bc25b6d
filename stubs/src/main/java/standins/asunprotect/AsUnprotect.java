/*
 * Stand-in for the maker's decryption program (bin/asunprotect), which can't be had here: decrypts
 * the files that the transfer-engine stand-in encrypts at rest (see solrafen.faspmanager.ContentEnvelope).
 */
package standins.asunprotect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import solrafen.faspmanager.ContentEnvelope;

/**
 * {@code asunprotect -o <output file> <encrypted file>}, with the passphrase in the environment
 * variable {@code SOLRAFEN_SCP_FILEPASS}. Exit codes: 0 done, 1 wrong command, 2 cannot write the
 * output, 3 cannot read the input, 4 the input is not an intact encrypted file, 5 wrong passphrase.
 */
public final class AsUnprotect {

    private AsUnprotect() {
    }

    public static void main(String[] pArgs) {
        if (pArgs.length != 3 || !"-o".equals(pArgs[0])) {
            System.err.println("usage: asunprotect -o <output file> <encrypted file>");
            System.exit(1);
        }
        System.exit(decrypt(new File(pArgs[2]), new File(pArgs[1]), System.getenv("SOLRAFEN_SCP_FILEPASS")));
    }

    private static int decrypt(File pIn, File pOut, String pPassphrase) {
        InputStream in;
        try {
            in = ContentEnvelope.decrypt(new FileInputStream(pIn), pPassphrase);
        } catch (ContentEnvelope.WrongPassphraseException e) {
            return fail(5, e);
        } catch (java.io.FileNotFoundException e) {
            return fail(3, e);
        } catch (IOException e) {
            return fail(4, e);
        }
        try (InputStream plain = in; OutputStream out = new FileOutputStream(pOut)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = read(plain, buffer)) >= 0;) {
                out.write(buffer, 0, n);
            }
            return 0;
        } catch (DamagedException e) {
            pOut.delete();
            return fail(4, e.getCause());
        } catch (IOException e) {
            pOut.delete();
            return fail(2, e);
        }
    }

    /** Tells a damaged input from a failed write. */
    private static int read(InputStream pIn, byte[] pBuffer) throws DamagedException {
        try {
            return pIn.read(pBuffer);
        } catch (IOException e) {
            throw new DamagedException(e);
        }
    }

    private static int fail(int pCode, Throwable pError) {
        System.err.println("asunprotect: " + pError.getMessage());
        return pCode;
    }

    private static final class DamagedException extends IOException {
        private static final long serialVersionUID = 1L;

        DamagedException(IOException pCause) {
            super(pCause);
        }
    }
}
