package pl.dradaza.supaplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.dradaza.supaplex.Ui.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class GameActivityTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir(), save = new File(files, "CONTINUE.SAV");
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("touch-controls", 0);

    @Before public void noGameRuns() { NativeGame.current = null; }

    /** Starts the game as the import screen launches it once data is installed. */
    private GameActivity launch() throws Exception {
        ImportActivityTest.installed(files);
        prefs.edit().putBoolean("audioInfoV1Seen", true).commit();
        ImportActivity screen = Robolectric.setupActivity(ImportActivity.class);
        await(screen::isFinishing);
        return Robolectric.buildActivity(GameActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /** Launches in English with no save, names the player and enters a level. */
    private GameActivity play() throws Exception {
        prefs.edit().putString("language", "en").commit();
        GameActivity game = launch();
        await(() -> NativeGame.current != null);
        enterLevel(game, "Ann");
        return game;
    }

    private void enterLevel(GameActivity game, String name) throws Exception {
        press(game, KeyEvent.KEYCODE_ENTER);
        await(() -> dialog() != null && dialog().isShowing() && texts(dialogView()).contains("Player name"));
        field().setText(name);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> NativeGame.current.level);
    }

    private static EditText field() { for (TextView v : views(dialogView(), new ArrayList<>())) if (v instanceof EditText) return (EditText) v; throw new AssertionError(); }
    private static void press(GameActivity game, int key) { game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)); game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)); }
    private static void options(GameActivity game) { press(game, KeyEvent.KEYCODE_MENU); idle(); }
    private static void awaitToast(String text) throws InterruptedException { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void firstStartAsksTheLanguageThenResumesTheSavedGame() throws Exception {
        Files.write(save.toPath(), "Ola\n3\n4".getBytes());
        launch();
        String shown = texts(dialogView());
        assertTrue(shown, shown.contains("Język / Language") && shown.contains("Android buttons and dialogs") && shown.contains("English"));
        assertFalse(shadowOf(dialog()).isCancelable());
        tap(dialogView(), "Polski");
        assertEquals("pl", prefs.getString("language", null));
        assertTrue(texts(dialogView()).contains("Znaleziono zapisany postęp"));
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> NativeGame.current != null && NativeGame.current.level);
        assertEquals("Ola", NativeGame.current.name);
        assertEquals(3, NativeGame.current.x);
        assertEquals(4, NativeGame.current.y);
    }

    @Test public void theGameMenuChoiceStartsWithoutArguments() throws Exception {
        Files.write(save.toPath(), "Ola\n3\n4".getBytes());
        prefs.edit().putString("language", "en").commit();
        launch();
        tap(dialogView(), "Game menu");
        await(() -> NativeGame.current != null);
        assertFalse(NativeGame.current.level);
        assertNull(NativeGame.current.name);
    }

    @Test public void theGameAsksForThePlayersNameBeforeTheFirstLevel() throws Exception {
        prefs.edit().putString("language", "en").commit();
        GameActivity game = launch();
        await(() -> NativeGame.current != null);
        press(game, KeyEvent.KEYCODE_ENTER);
        await(() -> dialog() != null && dialog().isShowing());
        answer(AlertDialog.BUTTON_NEGATIVE);
        Thread.sleep(50);
        assertFalse(NativeGame.current.level);
        enterLevel(game, "Annabelle!");
        assertEquals("Annabell", NativeGame.current.name);
        press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(game, KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> NativeGame.current.x == 1 && NativeGame.current.y == 1);
    }

    @Test public void progressIsSavedLoadedAndSavedOnExit() throws Exception {
        GameActivity game = play();
        options(game);
        tap(dialogView(), "Save progress");
        awaitToast("Progress saved.");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann\n0\n0", new String(Files.readAllBytes(save.toPath())));
        press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> NativeGame.current.x == 1);
        options(game);
        tap(dialogView(), "Load saved progress");
        assertTrue(texts(dialogView()).contains("Load saved progress?"));
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Saved progress loaded.");
        assertEquals(0, NativeGame.current.x);
        options(game);
        tap(dialogView(), "Save and exit");
        await(game::isFinishing);
    }

    @Test public void refusedAndFailedCommandsSayWhy() throws Exception {
        GameActivity game = play();
        Files.write(save.toPath(), "unreadable".getBytes());
        options(game);
        tap(dialogView(), "Load saved progress");
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitToast("The saved progress could not be loaded.");
        save.delete(); save.mkdir();
        options(game);
        tap(dialogView(), "Save progress");
        awaitToast("Saving failed.");
        options(game);
        NativeGame.current.level = false;
        tap(dialogView(), "Save progress");
        assertEquals("The game cannot do that right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void importDataFromTheOptionsSavesExitsAndShowsTheImportScreen() throws Exception {
        GameActivity game = play();
        options(game);
        tap(dialogView(), "Import game data");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("forceDataImport", false));
        await(game::isFinishing);
        assertTrue(save.isFile());
        assertTrue(texts(Robolectric.setupActivity(ImportActivity.class).getWindow().getDecorView()).contains("Keep installed files"));
    }

    @Test public void aRefusedOrFailedSaveWithdrawsTheImportRequest() throws Exception {
        GameActivity game = play();
        save.mkdir();
        options(game);
        tap(dialogView(), "Import game data");
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Saving failed.");
        assertFalse(prefs.contains("forceDataImport"));
        options(game);
        tap(dialogView(), "Import game data");
        NativeGame.current.level = false;
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.contains("forceDataImport"));
        assertFalse(game.isFinishing());
    }
}
