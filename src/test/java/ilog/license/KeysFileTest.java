package ilog.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading the keys file, and the checks that rest on it. No key has a
 * matching password.
 */
public class KeysFileTest {
    private static final String KEYS = "LICENSE Acme Labs\n"
            + "# passwords that do not match\n"
            + "\n"
            + "EVAL JViews 8.0 31-Dec-2099 7K4MXQ2P9TRA\n"
            + "NODE JViews 8.0 31-Dec-2099 Q3ZP8W5KM2NX 7f000001\n"
            + "RUNTIME JViews 8.0 NEVER XW72LKPQ4M9BZ Y\n";

    /** KEYS enciphered: a control byte, then its letters rotated. */
    private static final String ENCIPHERED_KEYS = "\u0001CZTVEJV Rtdv Crsj\n"
            + "# grjjnfiuj kyrk uf efk drkty\n"
            + "\n"
            + "VMRC AMzvnj 8.0 31-Uvt-2099 7B4DOH2G9KIR\n"
            + "EFUV AMzvnj 8.0 31-Uvt-2099 H3QG8N5BD2EO 7w000001\n"
            + "ILEKZDV AMzvnj 8.0 EVMVI ON72CBGH4D9SQ P\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Jlm2 readKeysFile(String text) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
        System.setProperty("ilog.license.keys", file.getPath());
        return Jlm2.getInstance(true);
    }

    private static List<String> userKeys(Jlm2 registry) {
        List<String> texts = new ArrayList<String>();
        for (JlmKey key : registry.getKeys()) {
            texts.add(key.getUserKey());
        }
        return texts;
    }

    @After
    public void forgetKeysFile() {
        System.clearProperty("ilog.license.keys");
    }

    @Test
    public void holdsEveryKeyButTheSiteLineAndNoneIsValid() throws IOException {
        Jlm2 registry = readKeysFile(KEYS);
        assertEquals(3, registry.getKeys().size());
        assertEquals("AcmeLabs", registry.getSiteName());
        for (JlmKey key : registry.getKeys()) {
            assertEquals(key.getUserKey(), 512, key.getStatus()); // 13 letters: read again as a version 1 key
        }
        assertEquals(0, JlmUtilities.getAllValidKeys().length);
    }

    @Test
    public void encipheredFileGivesTheSameKeys() throws IOException {
        List<String> plain = userKeys(readKeysFile(KEYS));
        assertEquals(plain, userKeys(readKeysFile(ENCIPHERED_KEYS)));
    }

    @Test
    public void missingFileGivesNoKeys() {
        System.setProperty("ilog.license.keys", new File(folder.getRoot(), "none.txt").getPath());
        assertEquals(0, Jlm2.getInstance(true).getKeys().size());
    }

    @Test
    public void checkFailsWithoutValidKey() throws IOException {
        readKeysFile(KEYS);
        JlmResult result = JlmRegistry.checkLicense("JViews", 8.0, 20040000, false, new ArrayList());
        assertEquals("ilog.license.JlmFailure: IBM ILOG JViews 8.0: no valid license key", result.toString());
    }

    @Test
    public void noEvaluationDaysWithoutValidKey() throws IOException {
        readKeysFile(KEYS);
        assertEquals(-1, JlmUtilities.getEvalDaysLeft());
    }

    @Test
    public void teeCopiesWhatIsRead() throws IOException {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        InputStream in = new JlmTeeInputStream(new ByteArrayInputStream("LICENSE".getBytes()), copy);
        assertEquals('L', in.read());
        assertEquals(3, in.read(new byte[3]));
        assertArrayEquals("LICE".getBytes(), copy.toByteArray());
    }
}
