/*
 * Runs the command-line keychain tool as a plain call and reads its answer from what it prints.
 * run swaps System.out for a UTF-8 buffer, calls Keychains.main, and returns the text inside the
 * first "result [...]" it printed. A value encrypted under one password must decrypt only under
 * that same password.
 */
package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import solrafen.frameworks.askeychain.KeychainException;

/** The command-line keychain tool: {@code Keychains <password> -e|-d <value>}. */
public class KeychainsTest {

    @Test
    public void encryptsAndDecryptsAValueWithAPassword() throws Exception {
        String encrypted = run("pass-1", "-e", "my secret");
        assertNotEquals("my secret", encrypted);
        assertEquals("my secret", run("pass-1", "-d", encrypted));
    }

    @Test(expected = KeychainException.class)
    public void anotherPasswordDoesNotDecrypt() throws Exception {
        // Passes only if decrypting the pass-1 ciphertext with pass-2 throws KeychainException.
        run("pass-2", "-d", run("pass-1", "-e", "my secret"));
    }

    private static String run(String... pArgs) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Keychains.main(pArgs);
        } finally {
            // Restored in finally, so a run that throws leaves later output going to the console
            // again.
            System.setOut(out);
        }
        // Dot doesn't match a newline and .* is greedy, so the capture ends at the last ']' on
        // that line; for example "result [abc]" gives "abc".
        Matcher m = Pattern.compile("result \\[(.*)\\]").matcher(new String(printed.toByteArray(), StandardCharsets.UTF_8));
        // If nothing matched, find returns false and group then throws IllegalStateException.
        m.find();
        return m.group(1);
    }
}
