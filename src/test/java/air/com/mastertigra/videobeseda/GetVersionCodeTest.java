/*
 * Runs GetVersionCode.main with System.out swapped for a byte buffer and checks that exactly one
 * line, 400.66.4, was printed. The finally block puts the real stream back even when main throws.
 */
package air.com.mastertigra.videobeseda;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest {

    @Test
    public void printsTheVersionCode() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            GetVersionCode.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("400.66.4" + System.lineSeparator(), printed.toString());
    }
}
