/*
 * Checks GameData's static helpers without Android. target maps an archive or folder path to an
 * install name or refuses it; missing and ready judge a data folder by file sizes, and install
 * will not run while anything is missing. zip unpacks an archive stream into a staging folder and
 * rejects oversized or duplicate content with fixed messages.
 */
package pl.dradaza.supaplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class GameDataTest {
    @Test public void targetKeepsTheLastSegmentOfKnownNamesAndRefusesTheRest() {
        // Data names come back upper case and audio names lower case under audio/, and every other
        // folder in the path is dropped.
        assertEquals("audio/intro.xm", GameData.target("Data\\audio\\Intro.xm"));
        assertEquals("LEVELS.DAT", GameData.target("a/b/levels.dat"));
        assertEquals("DEMO3.BIN", GameData.target("demo3.bin"));
        assertEquals("LEVEL.L07", GameData.target("x/Level.l07"));
        assertEquals("LEVELS.D12", GameData.target("LEVELS.D12"));
        // Parent references, empty names, unknown files or extensions, a wrong audio folder, a
        // space and a one-digit level extension all give null.
        for (String refused : new String[]{"../BACK.DAT", "a/../GFX.DAT", "///", "README.TXT", "intro.wav", "sound/intro.wav", "audio/in tro.wav", "audio/intro.mp3", "LEVEL.L1"})
            assertNull(refused, GameData.target(refused));
    }

    @Test public void missingAllowsTheExactSizeOrOneByteMore() throws IOException {
        File dir = Files.createTempDirectory("data").toFile();
        ImportActivityTest.gameFiles(dir, null);
        assertEquals("", GameData.missing(dir));
        // PANEL.DAT is still accepted at this new length, while MENU.DAT, LEVEL.LST and the
        // deleted GFX.DAT are listed, joined by commas.
        ImportActivityTest.length(new File(dir, "PANEL.DAT"), 3841);
        ImportActivityTest.length(new File(dir, "MENU.DAT"), 31999);
        ImportActivityTest.length(new File(dir, "LEVEL.LST"), 3110);
        new File(dir, "GFX.DAT").delete();
        assertEquals("GFX.DAT, MENU.DAT, LEVEL.LST", GameData.missing(dir));
        assertFalse(GameData.ready(dir));
        // install refuses the same folder with that list in its message and leaves no marker in
        // the target.
        try { GameData.install(dir, new File(dir, "target")); fail(); }
        catch (IOException e) { assertEquals("Missing or invalid: GFX.DAT, MENU.DAT, LEVEL.LST", e.getMessage()); assertFalse(new File(dir, "target/" + GameData.MARKER).exists()); }
    }

    @Test public void archivesAreCappedAndRefuseDuplicates() throws IOException {
        // One case per cap: 4097 entries, five entries of 7,000,000 bytes, one entry of 8,388,609
        // bytes (one byte over 8 MiB), and one name repeated.
        expect("Too many archive entries", 4097, 1, "skipped.txt");
        expect("Archive too large", 5, 7_000_000, "skipped.txt");
        expect("Resource too large: GFX.DAT", 1, 8_388_609, "GFX.DAT");
        expect("Duplicate resource: GFX.DAT", 2, 1, "GFX.DAT");
    }

    /** A ZIP of count entries of size bytes each, all named name (with a folder per entry). */
    private static void expect(String error, int count, int size, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each entry sits in its own numbered folder, so full paths differ while the final name
        // repeats.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) { for (int i = 0; i < count; i++) { zip.putNextEntry(new ZipEntry(i + "/" + name)); zip.write(new byte[size]); } }
        try { GameData.zip(new ByteArrayInputStream(bytes.toByteArray()), Files.createTempDirectory("stage").toFile()); fail(error); }
        catch (IOException e) { assertEquals(error, e.getMessage()); }
    }
}
