/*
 * Runs the ex1, ex2 and testapp samples in this JVM and checks what they print to System.out, and
 * calls the liman functions directly to check the return codes that the printout does not show.
 * The tests share files in the working directory: license() writes TESTAPP.lic from ex1's output,
 * and the testapp tests and the child-process test read license files from there. The last test
 * starts each sample in a child JVM instead, and checks its exit code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.baroks.liman.SWIGTYPE_p_LIMENV;
import com.baroks.liman.SWIGTYPE_p_LIMLIC;
import com.baroks.liman.liman;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;
import org.junit.Test;

/* Runs the samples from target/, as the README starts them. */
public class SamplesTest
{
    /**
     * Swaps System.out for a stream over a byte buffer, runs the sample and returns all it
     * printed. The finally block puts the saved stream back even when the sample throws, so later
     * tests print to the real console again.
     */
    private static String output(Runnable sample)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            sample.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /* the license text that ex1 prints, saved as a license file */
    private static Path license() throws Exception
    {
        // Keeps only lines that start with a lowercase name and "=", the license fields and key.
        // Lines such as "P:123…" or "License key: …" are dropped. The kept lines are joined with
        // "\n" and overwrite TESTAPP.lic.
        String text = output(() -> ex1.main(new String[0])).lines()
                .filter(line -> line.matches("[a-z]+=.*")).collect(Collectors.joining("\n"));
        return Files.writeString(Path.of("TESTAPP.lic"), text);
    }

    @Test
    public void ex1PrintsTheKeyPairAndASignedLicense()
    {
        String out = output(() -> ex1.main(new String[0]));
        // (?s) lets .* span newlines, so the P, Q and N lines may sit anywhere after the first
        // line. They need at least 300, 300 and 600 decimal digits.
        assertTrue(out, out.matches("(?s).*\nP:\\d{300,}\nQ:\\d{300,}\nN:\\d{600,}\n.*"));
        // 512 hex digits are 256 bytes, the length of a 2048-bit RSA signature.
        assertTrue(out, out.matches("(?s).*\nLicense key: [0-9a-f]{512}\n.*"));
    }

    @Test
    public void ex2HidesTheSecretInTheBitmap()
    {
        String out = output(() -> ex2.main(new String[] { "TESTAPP.lic", "public.key", "private.key" }));
        assertTrue(out, out.contains("Hidden Secret: JAVA_SECRETS"));
    }

    @Test
    public void hidingRefusesWhatIsNoBitmapOrDoesNotFit()
    {
        int[] status = new int[1];
        String key = "../keys/TESTAPP/TESTAPP_public.key";
        // A key file is text, not a bitmap, so both encoding into it and decoding from it must
        // fail. The decode reports its result only through status[0].
        assertNotEquals(liman.LIM_OK, liman.lim_st_encode(key, "JAVA_SECRETS", "out.bmp"));
        liman.lim_st_decode(key, null, status);
        assertNotEquals(liman.LIM_OK, status[0]);
        // Expects a 24-character text not to fit in linux.bmp. The decode that follows expects no
        // hidden text in that file.
        assertNotEquals(liman.LIM_OK, liman.lim_st_encode("../data/linux.bmp", "x".repeat(24), "out.bmp"));
        liman.lim_st_decode("../data/linux.bmp", null, status);
        assertNotEquals(liman.LIM_OK, status[0]);
    }

    @Test
    public void testappGatesItsFunctionsByTheLicenseEx1Prints() throws Exception
    {
        Path license = license();
        String out = output(() -> testapp.main(new String[] { "TESTAPP", license.toString() }));
        assertTrue(out, out.contains("Application License is verified!"));
        for (String sort : new String[] { "Quick", "Merge", "Heap", "Insertion" }) {
            assertTrue(out, out.contains(sort + " Sort Feature is available"));
        }
        for (String sort : new String[] { "Intro", "Block", "Shell", "Bubble" }) {
            assertFalse(out, out.contains(sort + " Sort Feature"));
        }
        assertTrue(out, out.contains("app_function0 is not allowed"));
        assertTrue(out, out.contains("app_function1 is allowed"));
        assertTrue(out, out.contains("app_function2 is not allowed"));

        int[] status = new int[1];
        // Builds an environment with only the public key, reads the same license back, and checks
        // the return codes of two sort functions directly.
        SWIGTYPE_p_LIMENV env = liman.lim_create_env(2048, 256, status);
        liman.lim_read_public_key(env, "../keys/TESTAPP/TESTAPP_public.key");
        SWIGTYPE_p_LIMLIC lic = liman.lim_create_lic_fromfile(env, license.toString(), status);
        assertEquals(0, new testapp().Quick_Sort(lic, status));
        assertEquals(liman.LIMERR_NOT_SUPPORTED, new testapp().Bubble_Sort(lic, status));
    }

    @Test
    public void testappRefusesAnAlteredOrMissingLicense() throws Exception
    {
        // Raising options from 15 to 255 changes the signed text, so the stored key no longer
        // matches it. The second name is a file the test never writes, so loading it fails.
        Path altered = Files.writeString(Path.of("altered.lic"),
                Files.readString(license()).replace("options=15,", "options=255,"));
        for (String file : new String[] { altered.toString(), "missing.lic" }) {
            String out = output(() -> testapp.main(new String[] { "TESTAPP", file }));
            assertTrue(out, out.contains("Warning: License is not verified"));
            assertFalse(out, out.contains("Application License is verified!"));
        }
    }

    @Test
    public void samplesLoadTheLibraryFromLimanRootWhenItIsNotOnTheLibraryPath() throws Exception
    {
        Path root = Path.of("liman_root").toAbsolutePath();
        Path lib = Files.createDirectories(root.resolve("lib/linux64x86"));
        Files.copy(Path.of("libliman_sdk.so"), lib.resolve("libliman_sdk.so"), StandardCopyOption.REPLACE_EXISTING);
        for (String sample : new String[] { "ex1", "ex2", "testapp" }) {
            // The child JVM gets only "classes" on its classpath and no library path. Exit code 0
            // then shows the sample found the library through LIMAN_ROOT.
            ProcessBuilder java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "classes",
                    sample, "TESTAPP", "TESTAPP.lic", "../keys/TESTAPP/TESTAPP_public.key").redirectErrorStream(true);
            java.environment().put("LIMAN_ROOT", root.toString());
            Process run = java.start();
            // The output is read to its end before waitFor, so a child that prints a lot cannot
            // block on a full pipe. It also serves as the failure message.
            String out = new String(run.getInputStream().readAllBytes());
            assertEquals(out, 0, run.waitFor());
        }
    }
}
