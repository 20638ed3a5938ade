/*
 * Checks that RootActivityImpl.fileMd5 hashes a one-million-byte file to a known lowercase hex
 * digest, and that a path with no file gives null.
 */
package jp.gartador.bacchus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootActivityImplFileMd5Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A downloaded zip is kept when its MD5, as 32 lowercase hex digits, is in the Content-Disposition name. */
    @Test
    public void md5OfTheWholeDownloadedFile() throws Exception {
        File zip = tmp.newFile("template.zip");
        // The expected digest covers all one million bytes, so hashing only part of the file fails
        // the check.
        Files.write(zip.toPath(), "a".repeat(1000000).getBytes(StandardCharsets.US_ASCII));

        assertEquals("7707d6ae4e027c70eea2a935c2296f21", RootActivityImpl.fileMd5(zip.getPath()));
        assertNull(RootActivityImpl.fileMd5(tmp.getRoot() + "/missing.zip"));
    }
}
