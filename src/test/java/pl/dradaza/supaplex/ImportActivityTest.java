/*
 * Drives ImportActivity under Robolectric through both pickers and through its other paths: data
 * already installed, a re-import request and the sound-tool guide. Picked folders are served by a
 * local document provider whose document ids are plain file paths, and ZIPs are built from
 * GameData.REQUIRED with entries of the required sizes. Success means the screen finishes after
 * starting GameActivity, GameData.ready holds for the files folder, the audio files exist and
 * forceDataImport is gone. The static helpers here also lay out data for GameDataTest and
 * GameActivityTest.
 */
package pl.dradaza.supaplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.dradaza.supaplex.Ui.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("touch-controls", 0);

    /** The host's document provider: document ids are file paths. */
    public static class Folder extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Lists the folder named by the document id; each row fills path, name and MIME type in
         * that order, so the caller must ask for those three columns first.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor children = new MatrixCursor(columns);
            for (File f : new File(DocumentsContract.getDocumentId(uri)).listFiles())
                children.addRow(new Object[]{f.getPath(), f.getName(), f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"});
            return children;
        }
        /**
         * Opens the file at the id's path read-only, whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException { return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Creates every REQUIRED file at its exact size except the one named by skip; null skips none.
     */
    static void gameFiles(File dir, String skip) throws IOException {
        dir.mkdirs();
        for (Map.Entry<String, Integer> e : GameData.REQUIRED.entrySet())
            if (!e.getKey().equals(skip)) length(new File(dir, e.getKey()), e.getValue());
    }
    /**
     * Sets the length, growing or truncating the file, which lets tests make files too long or too
     * short.
     */
    static void length(File file, long bytes) throws IOException { try (RandomAccessFile f = new RandomAccessFile(file, "rw")) { f.setLength(bytes); } }
    /**
     * Adds the marker that a finished install leaves, so the data counts as installed.
     */
    static void installed(File dir) throws IOException { gameFiles(dir, null); new File(dir, GameData.MARKER).createNewFile(); }

    private File zip(String skip) throws IOException {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "game.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, Integer> e : GameData.REQUIRED.entrySet())
                if (!e.getKey().equals(skip)) { z.putNextEntry(new ZipEntry("Game\\Data/" + e.getKey().toLowerCase())); z.write(new byte[e.getValue()]); }
            // The 12-byte WAV under a capitalised name must end up as audio/intro.wav.
            z.putNextEntry(new ZipEntry("Game/Audio/Intro.WAV")); z.write(new byte[12]);
        }
        return zip;
    }

    /**
     * Taps button, checks the picker action (a document tree for code 1, a single document
     * otherwise) and delivers result as if the user picked it.
     */
    private ImportActivity pick(String button, int code, Uri result) {
        ImportActivity screen = Robolectric.setupActivity(ImportActivity.class);
        tap(screen.getWindow().getDecorView(), button);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(code == 1 ? Intent.ACTION_OPEN_DOCUMENT_TREE : Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(result));
        return screen;
    }

    private static void assertLaunched(ImportActivity screen) throws InterruptedException {
        await(screen::isFinishing);
        assertEquals(GameActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertInstalledAndLaunched(ImportActivity screen) throws InterruptedException {
        assertLaunched(screen);
        assertTrue(GameData.ready(files));
        // Besides the picked intro, generated effect and music files must also be present after
        // the import.
        assertTrue(new File(files, "audio/intro.wav").isFile() && new File(files, "audio/exit-roland.wav").isFile() && new File(files, "audio/generated-music-fm2-4.wav").isFile());
        assertFalse(prefs.contains("forceDataImport"));
    }

    @Test public void firstStartShowsTheImportScreenAndSwitchesLanguage() {
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class).setup();
        String shown = texts(screen.get().getWindow().getDecorView());
        for (String text : new String[]{"Add your PC/DOS game files", "Original sound: tool instructions", "Choose folder", "Choose ZIP", "Polski / English", "Owners of the PC/DOS game"})
            assertTrue(text, shown.contains(text));
        // With no installed data there is nothing to keep, so that button is absent.
        assertFalse(shown.contains("Keep installed files"));
        tap(screen.get().getWindow().getDecorView(), "Polski / English");
        shown = texts(screen.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Dodaj własne pliki gry PC/DOS") && shown.contains("Wybierz folder") && shown.contains("Wybierz ZIP"));
    }

    @Test public void zipImportInstallsTheFilesAndStartsTheGame() throws Exception {
        // A pending re-import request must be cleared by a successful import.
        prefs.edit().putBoolean("forceDataImport", true).commit();
        assertInstalledAndLaunched(pick("Choose ZIP", 2, Uri.fromFile(zip(null))));
    }

    @Test public void zipWithoutAFileFailsAndTheScreenStaysUsable() throws Exception {
        ImportActivity screen = pick("Choose ZIP", 2, Uri.fromFile(zip("LEVELS.DAT")));
        View root = screen.getWindow().getDecorView();
        // The failure text ends with the list of missing files, here only LEVELS.DAT.
        await(() -> texts(root).contains("Import failed. Choose a complete PC/DOS game folder or ZIP. Missing or invalid: LEVELS.DAT"));
        assertFalse(GameData.ready(files));
        // After a failure the buttons still start their pickers.
        tap(root, "Choose folder");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // A ZIP cut off inside its first entry's name fails with an exception that has no message.
        File cut = zip(null);
        length(cut, 32);
        ImportActivity again = pick("Choose ZIP", 2, Uri.fromFile(cut));
        await(() -> texts(again.getWindow().getDecorView()).contains("Import failed. Choose a complete PC/DOS game folder or ZIP. java.io.EOFException"));
        // After the cut ZIP the screen neither finishes nor leaves the data ready.
        assertFalse(again.isFinishing() || GameData.ready(files));
    }

    @Test public void folderImportReadsTheDocumentTreeWithSubFolders() throws Exception {
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen");
        // Data sits in a DATA subfolder and audio in its own folder, so the import has to walk
        // sub-folders.
        gameFiles(new File(chosen, "DATA"), null);
        new File(chosen, "audio").mkdirs(); new FileOutputStream(new File(chosen, "audio/intro.wav")).close();
        // The provider is registered under the authority that the tree URI names.
        Robolectric.setupContentProvider(Folder.class, "host.documents");
        assertInstalledAndLaunched(pick("Choose folder", 1, DocumentsContract.buildTreeDocumentUri("host.documents", chosen.getPath())));
    }

    @Test public void toolInstructionsOpenTheGuideOrSayWhereItIs() {
        ImportActivity screen = Robolectric.setupActivity(ImportActivity.class);
        tap(screen.getWindow().getDecorView(), "Original sound: tool instructions");
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("docs/EXTRACT-DOS-AUDIO.md"));
        // checkActivities(true) makes starting an unresolved intent fail, as with no browser
        // installed, and the screen then names the guide's path in a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(screen.getWindow().getDecorView(), "Original sound: tool instructions");
        assertEquals("No browser available. Read docs/EXTRACT-DOS-AUDIO.md in the project repository.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void installedDataShowsTheAudioNoteOnceThenStartsTheGame() throws Exception {
        installed(files);
        ImportActivity screen = Robolectric.setupActivity(ImportActivity.class);
        // Apart from any Supaplex title lines, the screen shows only the sound-preparation text
        // behind the note.
        assertEquals("Preparing sound…\n", texts(screen.getWindow().getDecorView()).replaceAll("(?s)Supaplex\n", ""));
        assertTrue(texts(dialogView()).contains("Original game sound effects"));
        tap(dialogView(), "Continue");
        assertLaunched(screen);
        // A second start with the note already answered opens no further dialog and goes straight
        // on to the game.
        int dialogs = ShadowDialog.getShownDialogs().size();
        await(Robolectric.setupActivity(ImportActivity.class)::isFinishing);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test public void reimportRequestOffersToKeepTheInstalledFiles() throws Exception {
        installed(files);
        prefs.edit().putBoolean("forceDataImport", true).commit();
        ImportActivity screen = Robolectric.setupActivity(ImportActivity.class);
        // Keeping the installed files starts the game and clears the re-import request.
        tap(screen.getWindow().getDecorView(), "Keep installed files");
        assertLaunched(screen);
        assertFalse(prefs.contains("forceDataImport"));
    }

    @Test public void generatedAudioIsWrittenOnceAndKept() throws Exception {
        GeneratedAudio.ensure(files); GeneratedMusic.ensure(files);
        File audio = new File(files, "audio");
        // ensure writes one file per effect and suffix pair, plus one per music title.
        assertEquals(GeneratedAudio.EFFECTS.length * GeneratedAudio.SUFFIXES.length + GeneratedMusic.TITLES.length, audio.list().length);
        File explosion = new File(audio, "explosion-beep.wav"), music = new File(audio, "generated-music-fm2-0.wav");
        // Each length is a 44-byte header plus the samples; the music holds 756000 samples of two
        // bytes each, so 1,512,000 bytes follow the header.
        assertEquals(44 + 14112, explosion.length());
        assertEquals(44 + 756000 * 2, music.length());
        // ensure rewrites only missing files: the deleted effect comes back at its full size,
        // while the music file changed to one byte is left alone.
        try (FileOutputStream changed = new FileOutputStream(music)) { changed.write(1); }
        explosion.delete();
        GeneratedAudio.ensure(files); GeneratedMusic.ensure(files);
        assertEquals(44 + 14112, explosion.length());
        assertEquals(1, music.length());
    }
}
