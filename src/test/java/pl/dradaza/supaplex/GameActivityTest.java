/*
 * Drives GameActivity under Robolectric the way a user reaches it: the import screen is started
 * over installed data, and the activity it starts next is built from its recorded intent. Helpers
 * send key events, multi-pointer touches on the TouchControls view and dialog taps. Each test then
 * checks what NativeGame.current exposes (level, name, x, y, held keys), along with toasts, dialog
 * texts, the save file and the "touch-controls" preferences. Since NativeGame.current is static,
 * it is cleared before each test, and most checks wait on a condition rather than asserting at
 * once.
 */
package pl.dradaza.supaplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.dradaza.supaplex.Ui.*;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The fixed 960×540 dp screen decides where the touch controls are laid out, so the coordinates
 * read back from them and the 32 px corner taps depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class GameActivityTest {
    /**
     * save is the file the save and load commands use; tests write it beforehand to offer a
     * resumed game, or make it unreadable or a directory to force a failure.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir(), save = new File(files, "CONTINUE.SAV");
    /**
     * This one preferences file holds the language, the audio-note flag, the import request and
     * every touch setting, which lets the reset test compare its whole key set.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("touch-controls", 0);

    /**
     * NativeGame.current is static, so a game left over from an earlier test would otherwise
     * satisfy the waits for a new one.
     */
    @Before public void noGameRuns() { NativeGame.current = null; }

    /** Starts the game as the import screen launches it once data is installed. */
    private GameActivity launch() throws Exception {
        // Installed files plus the marker let the import screen go straight on to the game without
        // a picker.
        ImportActivityTest.installed(files);
        // Marking the audio note as seen keeps its dialog from holding up the launch;
        // ImportActivityTest covers that dialog itself.
        prefs.edit().putBoolean("audioInfoV1Seen", true).commit();
        ImportActivity screen = Robolectric.setupActivity(ImportActivity.class);
        await(screen::isFinishing);
        // The import screen finishes once it has started the game; its recorded intent is replayed
        // so the game gets the same extras.
        return Robolectric.buildActivity(GameActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /** Launches in English with no save, names the player and enters a level. */
    private GameActivity play() throws Exception {
        // A preset language skips the first-start language question, and with no save file written
        // there is no resume offer either.
        prefs.edit().putString("language", "en").commit();
        GameActivity game = launch();
        // Keys pressed before a game exists would reach nothing, so this waits for it first.
        await(() -> NativeGame.current != null);
        enterLevel(game, "Ann");
        return game;
    }

    private void enterLevel(GameActivity game, String name) throws Exception {
        // Enter on the game's menu asks for the player's name; the level flag only turns true
        // after the positive answer, which is what the last wait checks.
        press(game, KeyEvent.KEYCODE_ENTER);
        // The name dialog is told apart from other dialogs by its "Player name" text.
        await(() -> dialog() != null && dialog().isShowing() && texts(dialogView()).contains("Player name"));
        field().setText(name);
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> NativeGame.current.level);
    }

    /**
     * The first EditText found in the current dialog is the name field.
     */
    private static EditText field() { return views(dialogView(), EditText.class, new ArrayList<>()).get(0); }
    /**
     * A full press is a down event followed by an up event, as a hardware key sends them.
     */
    private static void press(GameActivity game, int key) { game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)); game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)); }
    /**
     * Menu opens the options dialog; idling the main looper lets it show before the test reads it.
     */
    private static void options(GameActivity game) { press(game, KeyEvent.KEYCODE_MENU); idle(); }
    /**
     * The toast can appear after the action returns, so the latest toast's text is polled rather
     * than read once.
     */
    private static void awaitToast(String text) throws InterruptedException { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    @Test public void firstStartAsksTheLanguageThenResumesTheSavedGame() throws Exception {
        // The save holds three lines: name, x and y ("Ola", 3, 4), which the resumed game must
        // report back.
        Files.write(save.toPath(), "Ola\n3\n4".getBytes());
        launch();
        String shown = texts(dialogView());
        assertTrue(shown, shown.contains("Język / Language") && shown.contains("Android buttons and dialogs") && shown.contains("English"));
        // The language question cannot be dismissed, so a choice is required before anything else.
        assertFalse(shadowOf(dialog()).isCancelable());
        // Picking Polski stores "pl", and the resume offer that follows is already in Polish.
        tap(dialogView(), "Polski");
        assertEquals("pl", prefs.getString("language", null));
        assertTrue(texts(dialogView()).contains("Znaleziono zapisany postęp"));
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> NativeGame.current != null && NativeGame.current.level);
        assertEquals("Ola", NativeGame.current.name);
        assertEquals(3, NativeGame.current.x);
        assertEquals(4, NativeGame.current.y);
    }

    /**
     * Even with a save present, choosing the game menu starts the game outside a level and with no
     * player name.
     */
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
        // Cancelling the name dialog must not start a level; the short sleep gives a wrongly
        // started level time to show before the check.
        answer(AlertDialog.BUTTON_NEGATIVE);
        Thread.sleep(50);
        assertFalse(NativeGame.current.level);
        enterLevel(game, "Annabelle!");
        // The stored name is cut to eight characters: "Annabelle!" becomes "Annabell".
        assertEquals("Annabell", NativeGame.current.name);
        press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(game, KeyEvent.KEYCODE_DPAD_DOWN);
        // One step right and one step down move the player from 0,0 to 1,1.
        await(() -> NativeGame.current.x == 1 && NativeGame.current.y == 1);
    }

    @Test public void progressIsSavedLoadedAndSavedOnExit() throws Exception {
        GameActivity game = play();
        options(game);
        tap(dialogView(), "Save progress");
        awaitToast("Progress saved.");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Saving at the start position writes the name and the coordinates 0 and 0, one per line.
        assertEquals("Ann\n0\n0", new String(Files.readAllBytes(save.toPath())));
        press(game, KeyEvent.KEYCODE_DPAD_RIGHT);
        await(() -> NativeGame.current.x == 1);
        options(game);
        tap(dialogView(), "Load saved progress");
        assertTrue(texts(dialogView()).contains("Load saved progress?"));
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Saved progress loaded.");
        // After a step right to x 1, loading the save brings x back to 0.
        assertEquals(0, NativeGame.current.x);
        options(game);
        tap(dialogView(), "Save and exit");
        // Save and exit finishes the activity.
        await(game::isFinishing);
    }

    @Test public void refusedAndFailedCommandsSayWhy() throws Exception {
        GameActivity game = play();
        // Text that is not in the name, x, y layout makes loading fail with its own toast.
        Files.write(save.toPath(), "unreadable".getBytes());
        options(game);
        tap(dialogView(), "Load saved progress");
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitToast("The saved progress could not be loaded.");
        // A directory at the save path cannot be written as a file, so saving fails.
        save.delete(); save.mkdir();
        options(game);
        tap(dialogView(), "Save progress");
        awaitToast("Saving failed.");
        options(game);
        // Outside a level the save is refused before any write, and that toast is already there
        // when tap returns, so no wait is needed.
        NativeGame.current.level = false;
        tap(dialogView(), "Save progress");
        assertEquals("The game cannot do that right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void importDataFromTheOptionsSavesExitsAndShowsTheImportScreen() throws Exception {
        GameActivity game = play();
        options(game);
        tap(dialogView(), "Import game data");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The import request is stored before the game saves and exits, and the import screen
        // reads it on its next start.
        assertTrue(prefs.getBoolean("forceDataImport", false));
        await(game::isFinishing);
        assertTrue(save.isFile());
        // With the request set and data still installed, the import screen offers to keep the
        // installed files.
        assertTrue(texts(Robolectric.setupActivity(ImportActivity.class).getWindow().getDecorView()).contains("Keep installed files"));
    }

    @Test public void aRefusedOrFailedSaveWithdrawsTheImportRequest() throws Exception {
        GameActivity game = play();
        // A directory at the save path makes the save fail; that failure must also withdraw the
        // import request.
        save.mkdir();
        options(game);
        tap(dialogView(), "Import game data");
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitToast("Saving failed.");
        assertFalse(prefs.contains("forceDataImport"));
        options(game);
        tap(dialogView(), "Import game data");
        // With the level flag cleared, the save is refused; the request is withdrawn again, and
        // the game keeps running.
        NativeGame.current.level = false;
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs.contains("forceDataImport"));
        assertFalse(game.isFinishing());
    }

    /**
     * The on-screen controls are the first TouchControls view found in the window.
     */
    private static TouchControls hud(GameActivity game) { return views(game.getWindow().getDecorView(), TouchControls.class, new ArrayList<>()).get(0); }
    /**
     * Positions and settings are private float fields read by reflection, so renaming them in
     * TouchControls breaks these tests.
     */
    private static float at(TouchControls hud, String field) { return ReflectionHelpers.<Float>getField(hud, field); }
    private static boolean padMode(TouchControls hud) { return ReflectionHelpers.<Boolean>getField(hud, "padMode"); }
    private static boolean held(int key) { return NativeGame.current.held.contains(key); }
    /**
     * Advances the main looper's clock by ms, running whatever is due in that span.
     */
    private static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /** Pointers 0, 1, … at the given x, y pairs. */
    private static void touch(TouchControls hud, int action, float... xy) {
        // Pointer i gets id i and sits at xy[2i], xy[2i+1]; for (100, 50, 300, 50), pointer 0 is
        // at 100,50 and pointer 1 at 300,50.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) { ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; at[i] = new MotionEvent.PointerCoords(); at[i].x = xy[2 * i]; at[i].y = xy[2 * i + 1]; }
        // Callers put a secondary pointer's index into action themselves, as ACTION_POINTER_DOWN |
        // 1 << ACTION_POINTER_INDEX_SHIFT does for pointer 1.
        hud.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test public void everyTouchStylePressesTheGamesKeys() throws Exception {
        GameActivity game = play();
        TouchControls hud = hud(game);
        float x = at(hud, "dpadX"), y = at(hud, "dpadY");
        // Each style from BUTTONS to SPLIT must hold right while the finger is down and release it
        // on lift.
        for (int style = TouchControls.BUTTONS; style <= TouchControls.SPLIT; style++) {
            hud.configureInput(style, .2f, .45f);
            // For SPLIT the finger lands 50 px right of the split line and stays there; every
            // other style drags 50 px right from the pad centre.
            float from = style == TouchControls.SPLIT ? at(hud, "splitX") + 50 : x, to = style == TouchControls.SPLIT ? from : x + 50;
            touch(hud, MotionEvent.ACTION_DOWN, from, y);
            touch(hud, MotionEvent.ACTION_MOVE, to, y);
            assertTrue(held(KeyEvent.KEYCODE_DPAD_RIGHT));
            touch(hud, MotionEvent.ACTION_UP, to, y);
            assertFalse(held(KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // The right presses made in the loop add up to the player reaching x 5.
        await(() -> NativeGame.current.x == 5);
        for (String button : new String[]{"action", "confirm"}) {
            int key = button.equals("action") ? KeyEvent.KEYCODE_SPACE : KeyEvent.KEYCODE_ENTER;
            touch(hud, MotionEvent.ACTION_DOWN, at(hud, button + "X"), at(hud, button + "Y"));
            touch(hud, MotionEvent.ACTION_UP, at(hud, button + "X"), at(hud, button + "Y"));
            // A tap on action or confirm holds its key for a timed span: still held 74 ms later,
            // released by 75 ms.
            later(74);
            assertTrue(held(key));
            later(1);
            assertFalse(held(key));
        }
        // A tap 32 px in from either top corner opens the pause dialog, which the positive answer
        // then closes.
        for (float corner : new float[]{32, hud.getWidth() - 32}) {
            touch(hud, MotionEvent.ACTION_DOWN, corner, 32);
            touch(hud, MotionEvent.ACTION_UP, corner, 32);
            idle();
            assertTrue(texts(dialogView()).contains("Paused"));
            answer(AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test public void sticksKeepTheirDeadzoneAndAxisSwipesLatchSplitTakesTheNewestPress() throws Exception {
        GameActivity game = play();
        TouchControls hud = hud(game);
        float x = at(hud, "dpadX"), y = at(hud, "dpadY"), right = at(hud, "splitX") + 50;
        hud.configureInput(TouchControls.FIXED, .2f, .45f);
        // Under FIXED, 15 px from the centre stays inside the deadzone set by configureInput, so
        // no key is held.
        touch(hud, MotionEvent.ACTION_DOWN, x + 15, y);
        assertTrue(NativeGame.current.held.isEmpty());
        // At +20, +31 the vertical offset is the larger one, so down is held.
        touch(hud, MotionEvent.ACTION_MOVE, x + 20, y + 31);
        assertTrue(held(KeyEvent.KEYCODE_DPAD_DOWN));
        // Back on the horizontal axis right takes over, and the same +20, +31 offset that gave
        // down before now keeps right, so the current direction resists a diagonal.
        touch(hud, MotionEvent.ACTION_MOVE, x + 20, y);
        touch(hud, MotionEvent.ACTION_MOVE, x + 20, y + 31);
        assertTrue(held(KeyEvent.KEYCODE_DPAD_RIGHT));
        // One pixel further down, at +32, down wins again; a second finger pressed and moved to
        // the left adds no left key, so the stick follows only its own pointer.
        touch(hud, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x + 20, y + 32, x - 40, y);
        touch(hud, MotionEvent.ACTION_MOVE, x + 20, y + 32, x - 60, y);
        assertEquals(java.util.Set.of(KeyEvent.KEYCODE_DPAD_DOWN), NativeGame.current.held);
        // Cancel drops every pointer so no held key carries over into the next style.
        touch(hud, MotionEvent.ACTION_CANCEL, x, y);
        // Under SWIPE the first direction latches: up after 20 px upward stays the only key while
        // the finger then moves 60 px right.
        hud.configureInput(TouchControls.SWIPE, .2f, .45f);
        touch(hud, MotionEvent.ACTION_DOWN, x, y);
        touch(hud, MotionEvent.ACTION_MOVE, x, y - 20);
        touch(hud, MotionEvent.ACTION_MOVE, x + 60, y - 20);
        assertEquals(java.util.Set.of(KeyEvent.KEYCODE_DPAD_UP), NativeGame.current.held);
        touch(hud, MotionEvent.ACTION_CANCEL, x, y);
        // Under SPLIT the newest press wins: a finger above the pad holds up, and a second one on
        // the right side of the split line replaces it with right.
        hud.configureInput(TouchControls.SPLIT, .2f, .45f);
        touch(hud, MotionEvent.ACTION_DOWN, x, y - 50);
        touch(hud, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y - 50, right, y);
        assertEquals(java.util.Set.of(KeyEvent.KEYCODE_DPAD_RIGHT), NativeGame.current.held);
        // Lifting the second finger hands control back to the first, so up is held again.
        touch(hud, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y - 50, right, y);
        assertEquals(java.util.Set.of(KeyEvent.KEYCODE_DPAD_UP), NativeGame.current.held);
        touch(hud, MotionEvent.ACTION_UP, x, y - 50);
        float action = at(hud, "actionX");
        // The call with true mirrors the layout across the view's width: each of dpadX, actionX
        // and splitX becomes width minus its former value.
        hud.configure(1, .64f, true);
        assertEquals(hud.getWidth() - x, at(hud, "dpadX"), .01f);
        assertEquals(hud.getWidth() - action, at(hud, "actionX"), .01f);
        assertEquals(hud.getWidth() - right + 50, at(hud, "splitX"), .01f);
    }

    @Test public void theOptionsPauseTheGameAndTapItsKeys() throws Exception {
        GameActivity game = play();
        TouchControls hud = hud(game);
        // Start, Mode and Menu each open the options and pause the game; the same key pressed on
        // the open dialog closes it and resumes.
        for (int key : new int[]{KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_MENU}) {
            press(game, key);
            assertTrue(dialog().isShowing() && NativeGame.paused);
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            idle();
            assertFalse(dialog().isShowing() || NativeGame.paused);
        }
        // Yes and No close the options, leave the pause and tap Y or N in the game, still held
        // when checked 60 ms later.
        for (String answer : new String[]{"Yes (Y)", "No (N)"}) {
            options(game);
            tap(dialogView(), answer);
            assertFalse(NativeGame.paused);
            later(60);
            assertTrue(held(answer.startsWith("Yes") ? KeyEvent.KEYCODE_Y : KeyEvent.KEYCODE_N));
        }
        options(game);
        // The aspect choice sets both the static flag and the saved preference; the options stay
        // open for the next tap.
        tap(dialogView(), "Keep the original aspect ratio");
        assertTrue(NativeGame.aspect && prefs.getBoolean("aspect", false));
        // Hiding the controls enters pad mode; a tap on the view, here at 111,32, shows them
        // again.
        tap(dialogView(), "Hide touch controls");
        assertTrue(padMode(hud));
        touch(hud, MotionEvent.ACTION_DOWN, 111, 32);
        touch(hud, MotionEvent.ACTION_UP, 111, 32);
        assertFalse(padMode(hud));
        options(game);
        // Back sends Esc to the game, which leaves the level.
        tap(dialogView(), "Back (Esc)");
        later(60);
        await(() -> !NativeGame.current.level);
    }

    @Test public void touchSettingsAreKeptAppliedAndReset() throws Exception {
        GameActivity game = play();
        TouchControls hud = hud(game);
        options(game);
        tap(dialogView(), "Touch controls");
        tap(dialogView(), "Swipe");
        assertEquals(TouchControls.SWIPE, prefs.getInt("controlStyle", 0));
        assertEquals(TouchControls.SWIPE, (int) ReflectionHelpers.<Integer>getField(hud, "style"));
        assertTrue(texts(dialogView()).contains("the first direction stays"));
        // Each slider's listener is called at progress 100, as if moved by the user, putting every
        // setting at its top value.
        for (SeekBar bar : views(dialogView(), SeekBar.class, new ArrayList<>())) shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        String[] keys = {"deadzone", "stability", "size", "actionSize", "opacity"};
        // highest holds the expected top values in the order of keys; each must reach both the
        // preferences and the live view.
        float[] highest = {.38f, 1, 2.2f, 1.6f, 1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], highest[i], prefs.getFloat(keys[i], 0), 1e-5f);
            assertEquals(keys[i], highest[i], at(hud, keys[i]), 1e-5f);
        }
        tap(dialogView(), "Left-handed layout");
        // This option starts on, so one tap stores autoPad as false.
        tap(dialogView(), "Switch to gamepad mode automatically");
        assertTrue(prefs.getBoolean("leftHanded", false) && ReflectionHelpers.<Boolean>getField(hud, "leftHanded"));
        assertFalse(prefs.getBoolean("autoPad", true));
        tap(dialogView(), "Reset touch controls");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Reset removes every touch key, leaving only the language and audio-note entries,
        // restores the .2 deadzone and selects Buttons again.
        assertEquals(java.util.Set.of("language", "audioInfoV1Seen"), prefs.getAll().keySet());
        assertEquals(.2f, at(hud, "deadzone"), 1e-5f);
        assertTrue(((RadioButton) find(dialogView(), "Buttons")).isChecked());
    }

    /**
     * A key event whose source is the gamepad, the input that the automatic pad-mode switch reacts
     * to.
     */
    private static KeyEvent pad(int action, int key) { return new KeyEvent(0, 0, action, key, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD); }

    @Test public void aGamepadEntersPadModeWhileAutomaticAndItsKeysReachTheGame() throws Exception {
        GameActivity game = play();
        TouchControls hud = hud(game);
        game.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        game.dispatchKeyEvent(pad(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(padMode(hud));
        await(() -> NativeGame.current.x == 1);
        // Removing an input device, id 5 here, leaves pad mode.
        game.onInputDeviceRemoved(5);
        assertFalse(padMode(hud));
        // A joystick motion event enters pad mode just as a gamepad key does.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0);
        stick.setSource(InputDevice.SOURCE_JOYSTICK);
        game.dispatchGenericMotionEvent(stick);
        assertTrue(padMode(hud));
        game.onInputDeviceRemoved(5);
        // With autoPad stored as false, gamepad input no longer switches the mode.
        prefs.edit().putBoolean("autoPad", false).commit();
        game.dispatchKeyEvent(pad(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(padMode(hud));
    }

    @Test public void theLanguageChoiceFromTheOptionsCanBeCancelledOrRebuildsThem() throws Exception {
        GameActivity game = play();
        options(game);
        AlertDialog menu = dialog();
        tap(menu.getWindow().getDecorView(), "Language");
        assertTrue(texts(dialogView()).contains("The DOS menu stays in English."));
        // Cancelling the language picker returns to the options, which are still open, and keeps
        // English.
        dialog().cancel();
        idle();
        assertTrue(menu.isShowing());
        assertEquals("en", prefs.getString("language", null));
        tap(menu.getWindow().getDecorView(), "Language");
        // Picking Polski closes the old options and opens them again in Polish while the game
        // stays paused.
        tap(dialogView(), "Polski");
        assertFalse(menu.isShowing());
        assertTrue(texts(dialogView()).contains("Pauza") && texts(dialogView()).contains("Zapisz postęp"));
        assertTrue(NativeGame.paused);
    }
}
