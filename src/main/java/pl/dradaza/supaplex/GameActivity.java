/*
 * Runs the SDL game on Android and adds Android UI on top of it: an on-screen touch-control view,
 * a pause/options dialog, a language picker, save and resume dialogs, and gamepad detection.
 * onCreate loads preferences and the UI language, then builds the surface and controls. It then
 * asks for a language if none is stored, and asks whether to resume if a continuation file exists.
 * getArguments runs on SDL's native thread and blocks on a latch until that startup choice is
 * made. Touch input arrives as whole key sets through setTouchKeys and becomes native key down/up
 * events. Save, save-and-exit and resume go through nativeProgressCommand and finish
 * asynchronously in onProgressResult. Settings live in one SharedPreferences file, and each change
 * reconfigures the controls at once.
 */
package pl.dradaza.supaplex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity implements InputManager.InputDeviceListener {
    /**
     * Main-looper handler, so delayed key releases, key pulses and input-device callbacks all run
     * on the UI thread.
     */
    private final Handler keysHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys that touch input has reported down to the native side and not yet released.
     */
    private final HashSet<Integer> held = new HashSet<>();
    /**
     * Uptime in milliseconds at which each held key was pressed, used to enforce a minimum hold
     * time.
     */
    private final HashMap<Integer, Long> pressedAt = new HashMap<>();
    /**
     * Pending delayed release for each key. A key present here already has a release scheduled, so
     * setTouchKeys does not schedule a second one, and pressing the key again cancels it.
     */
    private final HashMap<Integer, Runnable> releases = new HashMap<>();
    /**
     * Opened once by the startup dialog, by onCreate when SDL setup did not finish, or by
     * onDestroy, so that getArguments can return.
     */
    private final CountDownLatch startupChoice = new CountDownLatch(1);
    private TouchControls controls;
    /**
     * Current pause dialog. The dismiss listener compares against it to decide whether to unpause.
     */
    private AlertDialog options;
    private InputManager inputs;
    private SharedPreferences prefs;
    private boolean exitAfterSaving;
    /**
     * Set while a save-and-exit was requested for a data import, so that a failed save can undo
     * the import flag.
     */
    private boolean importAfterSaving;
    /**
     * True from an accepted nativeProgressCommand until onProgressResult arrives. Further progress
     * requests are ignored meanwhile.
     */
    private boolean progressBusy;
    /**
     * Volatile because it is written on the UI thread and read on the SDL thread in getArguments.
     */
    private volatile boolean resumeOnLaunch;
    /**
     * True only when super.onCreate built the SDL layout. It guards native calls in key dispatch,
     * onPause and onDestroy.
     */
    private boolean nativeReady;
    /**
     * Localized context from applyLanguage. While it is null, text falls back to the activity's
     * own resources.
     */
    private Context uiContext;

    /**
     * Continuation save in the app's private files directory. Its existence drives the startup
     * resume prompt and enables the resume button.
     */
    private File progressFile() { return new File(getFilesDir(), "CONTINUE.SAV"); }
    /**
     * Resolves strings through the chosen locale rather than the system one, so Android dialogs
     * follow the in-app language setting.
     */
    String text(int id) { return (uiContext == null ? this : uiContext).getString(id); }

    private void applyLanguage(String code) {
        Configuration configuration = new Configuration(getResources().getConfiguration());
        // Any code other than "pl" becomes English, e.g. "de" resolves to "en".
        configuration.setLocale(new Locale(code.equals("pl") ? "pl" : "en"));
        uiContext = createConfigurationContext(configuration);
    }

    /**
     * With mandatory true (first run), the dialog cannot be cancelled and shows a fixed bilingual
     * note, since no language exists yet to pick strings from. Otherwise it is cancellable, and
     * cancelling skips next.
     */
    private void chooseLanguage(Runnable next, boolean mandatory) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(24), dp(8), dp(24), dp(12));
        TextView note = new TextView(this); note.setText(mandatory ? "Przyciski i okna Androida / Android buttons and dialogs\nMenu DOS: English" : text(R.string.language_scope)); box.addView(note);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Język / Language").setView(box).setCancelable(!mandatory).create();
        String[] codes = {"pl", "en"}, labels = {"Polski", "English"};
        for (int i = 0; i < codes.length; i++) {
            String code = codes[i]; Button choice = new Button(this); choice.setAllCaps(false); choice.setText(labels[i]); box.addView(choice);
            // The language is stored and applied before next runs, so the following dialog
            // (startup prompt or rebuilt options) already uses the new strings.
            choice.setOnClickListener(unused -> { prefs.edit().putString("language", code).apply(); applyLanguage(code); refreshControls(); dialog.dismiss(); next.run(); });
        }
        dialog.show();
    }
    /**
     * The old dialog's dismiss listener runs after the new one is built, so it finds another
     * dialog in options and leaves the game paused.
     */
    private void rebuildOptions() { if (options != null) options.dismiss(); options = null; showOptions(); }
    private void settingButton(LinearLayout box, String label, Runnable action) { Button item = new Button(this); item.setAllCaps(false); item.setText(label); box.addView(item); item.setOnClickListener(unused -> action.run()); }
    private void settingNote(LinearLayout box, String text) { TextView note = new TextView(this); note.setText(text); note.setTextSize(13); note.setPadding(0, dp(6), 0, dp(10)); box.addView(note); }

    /**
     * Builds the touch-control settings dialog. Every change is written to preferences and applied
     * at once through refreshControls, so there is nothing to confirm at the end.
     */
    private void showTouchSettings() {
        // Keys held under fingers are released before the dialog covers the controls.
        releaseAll();
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(24), dp(8), dp(24), dp(12));
        settingNote(box, text(R.string.controls_intro));
        RadioGroup styleGroup = new RadioGroup(this);
        box.addView(styleGroup);
        int[] names = {R.string.mode_buttons, R.string.mode_fixed, R.string.mode_floating, R.string.mode_swipe, R.string.mode_split};
        int[] help = {R.string.help_buttons, R.string.help_fixed, R.string.help_floating, R.string.help_swipe, R.string.help_split};
        // The stored style is clamped to the BUTTONS..SPLIT range, so an out-of-range saved value
        // still selects an existing radio button.
        int style = Math.max(TouchControls.BUTTONS, Math.min(TouchControls.SPLIT, prefs.getInt("controlStyle", TouchControls.BUTTONS)));
        TextView styleHelp = new TextView(this);
        for (int i = 0; i < names.length; i++) {
            // Radio ids are 100 plus the index so the listener can recover the style by
            // subtracting 100, e.g. id 103 gives style 3.
            RadioButton choice = new RadioButton(this); choice.setId(100 + i); choice.setText(text(names[i])); styleGroup.addView(choice);
        }
        styleGroup.check(100 + style);
        styleHelp.setText(text(help[style])); styleHelp.setPadding(0, dp(8), 0, dp(12)); box.addView(styleHelp);
        styleGroup.setOnCheckedChangeListener((unused, id) -> {
            // Ids that fall outside the style range are ignored, so nothing is stored for them.
            int selected = id - 100; if (selected < TouchControls.BUTTONS || selected > TouchControls.SPLIT) return;
            prefs.edit().putInt("controlStyle", selected).apply(); styleHelp.setText(text(help[selected])); refreshControls();
        });
        // These defaults repeat the ones in refreshControls, so the dialog shows the values the
        // controls actually use when a key is unset.
        slider(box, text(R.string.deadzone), prefs.getFloat("deadzone", .20f), .08f, .38f, "deadzone");
        settingNote(box, text(R.string.deadzone_help));
        slider(box, text(R.string.stability), prefs.getFloat("stability", .45f), 0, 1, "stability");
        settingNote(box, text(R.string.stability_help));
        slider(box, text(R.string.control_size), prefs.getFloat("size", 1), .75f, 2.2f, "size");
        slider(box, text(R.string.action_size), prefs.getFloat("actionSize", 1), .75f, 1.6f, "actionSize");
        slider(box, text(R.string.control_opacity), prefs.getFloat("opacity", .64f), .1f, 1, "opacity");
        settingNote(box, text(R.string.control_opacity_help));
        toggle(box, text(R.string.left_handed), "leftHanded", false);
        toggle(box, text(R.string.auto_pad), "autoPad", true);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        // The dialog is created before the reset button is added because the reset callback must
        // dismiss it. The Done button has no listener and only closes.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(text(R.string.controls)).setView(scroll).setPositiveButton(text(R.string.done), null).create();
        settingButton(box, text(R.string.reset_controls), () -> new AlertDialog.Builder(this).setTitle(text(R.string.reset_controls)).setMessage(text(R.string.reset_controls_message)).setNegativeButton(text(R.string.cancel), null).setPositiveButton(text(R.string.ok), (unused, id) -> {
            // Removes every control key so all defaults apply again, then reopens a fresh dialog
            // so the sliders and switches show those defaults. Language and aspect settings are
            // kept.
            prefs.edit().remove("controlStyle").remove("deadzone").remove("stability").remove("size").remove("actionSize").remove("opacity").remove("leftHanded").remove("autoPad").apply(); refreshControls(); dialog.dismiss(); showTouchSettings();
        }).show());
        dialog.show();
    }

    @Override protected String[] getArguments() {
        // SDL passes no arguments until this launcher dialog has finished.
        try { startupChoice.await(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        // The continuation is selected natively before the game starts, and "-v" is passed as its
        // only argument. Otherwise the game gets no arguments.
        if (resumeOnLaunch) { nativeSelectContinuation(); return new String[]{"-v"}; }
        return new String[0];
    }
    private void chooseStartup() {
        // Without a continuation file there is nothing to ask, so the latch opens at once.
        if (!progressFile().isFile()) { startupChoice.countDown(); return; }
        // Resume, game menu and cancel all open the latch. resumeOnLaunch is set before countDown
        // so the SDL thread sees it once await returns.
        new AlertDialog.Builder(this).setTitle(text(R.string.resume_title)).setMessage(text(R.string.resume_message)).setPositiveButton(text(R.string.resume), (unused, id) -> { resumeOnLaunch = true; startupChoice.countDown(); }).setNegativeButton(text(R.string.game_menu), (unused, id) -> startupChoice.countDown()).setOnCancelListener(unused -> startupChoice.countDown()).show();
    }

    /**
     * Type is passed straight to nativeProgressCommand. In this activity, 1 is save, 2 is save and
     * exit, and 3 is resume.
     */
    private void requestProgress(int type) {
        if (progressBusy) return;
        // A false return means the native side did not accept the command, so progressBusy stays
        // false and a busy toast is shown.
        releaseAll(); progressBusy = nativeProgressCommand(type);
        if (!progressBusy) Toast.makeText(this, text(R.string.progress_busy), Toast.LENGTH_SHORT).show();
    }
    /**
     * Called by the native side with the command outcome. The work is posted to the UI thread
     * because it touches dialogs, toasts and fields read there.
     */
    public void onProgressResult(int status) { runOnUiThread(() -> {
        // Nothing is shown once the activity is finishing, but progressBusy is cleared only after
        // that check.
        if (isFinishing()) return; progressBusy = false;
        if (status < 0) {
            // A failed save cancels the pending data import.
            if (importAfterSaving) { prefs.edit().remove("forceDataImport").apply(); importAfterSaving = false; }
            // Status -3 is reported as a failed resume. Any other negative status is reported as a
            // failed save.
            Toast.makeText(this, text(status == -3 ? R.string.resume_failed : R.string.save_failed), Toast.LENGTH_LONG).show();
        } else if (status == 2) { exitAfterSaving = true; if (options != null) options.dismiss(); finish(); }
        else if (status == 1) Toast.makeText(this, text(R.string.saved), Toast.LENGTH_LONG).show();
        else Toast.makeText(this, text(R.string.resumed), Toast.LENGTH_SHORT).show();
    }); }

    private void progressButton(LinearLayout box, String label, int type, boolean enabled) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setEnabled(enabled);
        box.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        // For resume, the user is asked to confirm first only when the current game could be
        // saved, since loading replaces it. The load itself closes the options, keeps the overlay
        // paused and sends command 3.
        b.setOnClickListener(unused -> { if (type == 3) {
            Runnable load = () -> { options.dismiss(); nativeSetOverlayPaused(true); requestProgress(3); };
            if (nativeCanSaveProgress()) new AlertDialog.Builder(this).setTitle(text(R.string.load_title)).setMessage(text(R.string.load_message)).setPositiveButton(text(R.string.load), (d, w) -> load.run()).setNegativeButton(text(R.string.cancel), null).show();
            else load.run();
        } else requestProgress(type); });
    }

    /**
     * SDL loads these libraries in this order. "main" holds the game.
     */
    @Override protected String[] getLibraries() { return new String[]{"SDL2", "SDL2_mixer", "main"}; }

    @Override protected void onCreate(Bundle state) {
        // Preferences and language are ready before super.onCreate, so text works in anything
        // created from here on.
        prefs = getSharedPreferences("touch-controls", MODE_PRIVATE);
        // On first run, the system language picks Polish or English.
        applyLanguage(prefs.getString("language", Locale.getDefault().getLanguage().equals("pl") ? "pl" : "en"));
        super.onCreate(state);
        // A null layout means SDLActivity did not finish its setup, so nothing else is built.
        // nativeReady stays false and the latch opens so getArguments cannot block.
        if (mLayout == null) { startupChoice.countDown(); return; }
        nativeReady = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // From Android P, the game also draws into the display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The controls view is added after the surface so it sits on top of it.
        controls = new TouchControls(this); mLayout.addView(controls, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        refreshControls(); nativeSetAspect(prefs.getBoolean("aspect", false));
        inputs = (InputManager) getSystemService(INPUT_SERVICE);
        // Device callbacks arrive on keysHandler's thread. The initial call sets the pad state for
        // devices already connected.
        inputs.registerInputDeviceListener(this, keysHandler); updatePadPresence();
        immersive();
        // On first run the language is chosen first, then the startup resume question.
        if (prefs.contains("language")) chooseStartup(); else chooseLanguage(this::chooseStartup, true);
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    /**
     * Immersive mode is applied again whenever focus returns, e.g. after a dialog closes.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) immersive(); }

    /**
     * Receives the complete set of keys the touch controls want held. Keys that leave the set are
     * released, and new ones are pressed. Space and Enter are held at least 75 ms. Example: Space
     * pressed at uptime 1000 and dropped at 1030 gets a 45 ms delay and goes up at 1075. Dropped
     * at 1100, it goes up at once.
     */
    void setTouchKeys(Set<Integer> desired) {
        for (int k : new HashSet<>(held)) if (!desired.contains(k) && !releases.containsKey(k)) {
            long minimumMs = (k == KeyEvent.KEYCODE_SPACE || k == KeyEvent.KEYCODE_ENTER) ? 75 : 0;
            long delay = Math.max(0, minimumMs - (SystemClock.uptimeMillis() - pressedAt.get(k)));
            // The release checks held.remove, so a key already cleared by releaseAll is not sent
            // up twice.
            Runnable r = () -> { releases.remove(k); pressedAt.remove(k); if (held.remove(k)) onNativeKeyUp(k); }; releases.put(k, r);
            if (delay == 0) r.run(); else keysHandler.postDelayed(r, delay);
        }
        // A key that returns before its delayed release fires has that release cancelled and stays
        // down without a second key-down.
        for (int k : desired) { Runnable pending = releases.remove(k); if (pending != null) keysHandler.removeCallbacks(pending); if (held.add(k)) { pressedAt.put(k, SystemClock.uptimeMillis()); onNativeKeyDown(k); } }
    }
    /**
     * Also sends Ctrl up, because pulse may have pressed it, and cancels active touches so the
     * controls do not press keys again right away.
     */
    private void releaseAll() { for (Runnable r : releases.values()) keysHandler.removeCallbacks(r); releases.clear(); pressedAt.clear(); for (int k : held) onNativeKeyUp(k); held.clear(); onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT); if (controls != null) controls.cancelTouches(); }
    /**
     * Sends one short press outside the held set. Key and optional Ctrl go down now and up 100 ms
     * later on keysHandler.
     */
    void pulse(int key, boolean control) { if (control) onNativeKeyDown(KeyEvent.KEYCODE_CTRL_LEFT); onNativeKeyDown(key); keysHandler.postDelayed(() -> { onNativeKeyUp(key); if (control) onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT); }, 100); }
    void togglePause() { showOptions(); }
    /**
     * Asks for confirmation, then marks a data import and leaves the game: by save-and-exit when
     * the game can save now, otherwise by finishing directly.
     */
    private void requestDataImport() {
        if (progressBusy) return;
        boolean saves = nativeCanSaveProgress();
        new AlertDialog.Builder(this).setTitle(text(R.string.import_data)).setMessage(text(R.string.import_data_help))
                .setNegativeButton(text(R.string.cancel), null)
                .setPositiveButton(text(saves ? R.string.save_exit : R.string.close_game), (dialog, id) -> {
                    // commit writes synchronously, so the flag is stored before the save or the
                    // finish begins.
                    prefs.edit().putBoolean("forceDataImport", true).commit();
                    // If the save request was not accepted, the flag and importAfterSaving are
                    // rolled back right away.
                    if (saves) { importAfterSaving = true; requestProgress(2); if (!progressBusy) { prefs.edit().remove("forceDataImport").apply(); importAfterSaving = false; } }
                    else finish();
                }).show();
    }

    void showOptions() {
        // A dialog already showing is left alone, so repeated Start presses do not stack dialogs.
        if (options != null && options.isShowing()) return;
        releaseAll(); nativeSetOverlayPaused(true);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(24), dp(8), dp(24), dp(12));
        TextView hint = new TextView(this); hint.setText(text(R.string.control_hint)); hint.setTextSize(13); hint.setTextColor(0xffa9bac4);
        LinearLayout quick = new LinearLayout(this);
        // Saving is only offered when the game reports that it can save now.
        boolean saveAllowed = nativeCanSaveProgress();
        progressButton(box, text(R.string.save_progress), 1, saveAllowed);
        progressButton(box, text(R.string.save_exit), 2, saveAllowed);
        // The file's modification time is formatted as day.month hours:minutes in the chosen
        // language's locale. Nothing is shown when no file exists.
        String timestamp = progressFile().isFile() ? " (" + new SimpleDateFormat("dd.MM HH:mm", new Locale(prefs.getString("language", "en"))).format(new Date(progressFile().lastModified())) + ")" : "";
        progressButton(box, text(R.string.resume_saved) + timestamp, 3, progressFile().isFile());
        settingButton(box, text(R.string.controls), this::showTouchSettings); settingButton(box, text(R.string.import_data), this::requestDataImport); settingButton(box, text(R.string.language), () -> chooseLanguage(this::rebuildOptions, false)); box.addView(quick);
        optionAction(quick, text(R.string.back_original), KeyEvent.KEYCODE_ESCAPE, false);
        box.addView(hint);
        Button hideTouch = new Button(this);
        hideTouch.setText(text(R.string.hide_touch)); hideTouch.setAllCaps(false); box.addView(hideTouch);
        // Hiding touch controls switches them to pad mode and returns to the game.
        hideTouch.setOnClickListener(unused -> { controls.setPadMode(true); options.dismiss(); });
        // Yes and No are sent to the game as Y and N key pulses after the dialog closes.
        LinearLayout answers = new LinearLayout(this); box.addView(answers); optionAction(answers, text(R.string.yes), KeyEvent.KEYCODE_Y, false); optionAction(answers, text(R.string.no), KeyEvent.KEYCODE_N, false);
        toggle(box, text(R.string.preserve_aspect), "aspect", false); ScrollView scroll = new ScrollView(this); scroll.addView(box);
        options = new AlertDialog.Builder(this).setTitle(text(R.string.pause_title)).setView(scroll).setPositiveButton(text(R.string.return_game), null).create();
        options.setOnKeyListener((dlg, keyCode, event) -> {
            // While the dialog has focus, Start, Mode and Menu close it on key up. The key down is
            // consumed too, so it cannot reach anything else.
            if (keyCode != KeyEvent.KEYCODE_BUTTON_START && keyCode != KeyEvent.KEYCODE_BUTTON_MODE && keyCode != KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) options.dismiss(); return true;
        });
        // Immersive mode is restored on every dismissal, including that of a replaced dialog.
        options.setOnDismissListener(dismissed -> { if (dismissed == options) nativeSetOverlayPaused(false); immersive(); }); options.show();
    }
    private void optionAction(LinearLayout row, String label, int key, boolean control) {
        Button b = new Button(this); b.setText(label); b.setTextSize(12); b.setAllCaps(false); row.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1));
        // The pulse is posted 60 ms later, so it reaches the game after the dismissal has been
        // handled.
        b.setOnClickListener(unused -> { options.dismiss(); keysHandler.postDelayed(() -> pulse(key, control), 60); });
    }
    /**
     * Maps the 0..100 bar linearly onto min..max. For deadzone (.08 to .38), a value of .20 gives
     * progress round(.12*100/.30) = 40, and progress 40 maps back to .08 + 40*.30/100 = .20. The
     * label shows the value times 100 as a percent, e.g. "20%".
     */
    private void slider(LinearLayout box, String title, float value, float min, float max, String key) {
        TextView label = new TextView(this); label.setText(title + " · " + Math.round(value * 100) + "%"); label.setTextSize(14); label.setPadding(0, dp(8), 0, 0); box.addView(label);
        SeekBar seek = new SeekBar(this); seek.setMax(100); seek.setProgress(Math.round((value - min) * 100 / (max - min))); box.addView(seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user moves are saved, so setting the initial progress writes nothing.
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (!fromUser) return; float current = min + (progress * (max - min) / 100); label.setText(title + " · " + Math.round(current * 100) + "%"); prefs.edit().putFloat(key, current).apply(); refreshControls(); }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
    }
    private void toggle(LinearLayout box, String title, String key, boolean fallback) {
        Switch toggle = new Switch(this); toggle.setText(title); toggle.setTextSize(14); toggle.setPadding(0, dp(8), 0, dp(8)); toggle.setChecked(prefs.getBoolean(key, fallback)); box.addView(toggle);
        // Besides refreshing the controls, the aspect switch informs the native side, and turning
        // auto-pad off leaves pad mode at once.
        toggle.setOnCheckedChangeListener((button, checked) -> { prefs.edit().putBoolean(key, checked).apply(); refreshControls(); if (key.equals("aspect")) nativeSetAspect(checked); if (key.equals("autoPad") && !checked) controls.setPadMode(false); });
    }

    /**
     * Pressed keys are released before the controls are reconfigured. Every setting is read with
     * the same defaults the settings dialog shows.
     */
    private void refreshControls() { releaseAll(); controls.configure(prefs.getFloat("size", 1), prefs.getFloat("opacity", .64f), prefs.getBoolean("leftHanded", false)); controls.configureAction(prefs.getFloat("actionSize", 1)); controls.configureInput(prefs.getInt("controlStyle", TouchControls.BUTTONS), prefs.getFloat("deadzone", .20f), prefs.getFloat("stability", .45f)); }
    /**
     * Converts density-independent pixels to pixels, e.g. 24 dp at density 2.0 gives 48 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Blocks the calling thread until the dialog ends, so it must not be called on the UI thread,
     * which has to show the dialog. Returns the text entered, up to maxLength characters, or null
     * when cancelled.
     */
    public String requestPlayerName(int maxLength) {
        CountDownLatch latch = new CountDownLatch(1); String[] answer = new String[]{null};
        runOnUiThread(() -> {
            EditText input = new EditText(this); input.setSingleLine(true); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            new AlertDialog.Builder(this).setTitle(text(R.string.player_name)).setView(input).setPositiveButton(text(R.string.ok), (dialog, id) -> { answer[0] = input.getText().toString(); latch.countDown(); }).setNegativeButton(text(R.string.cancel), (dialog, id) -> latch.countDown()).setOnCancelListener(dialog -> latch.countDown()).show();
            // The soft keyboard is requested 200 ms after the dialog is shown.
            input.requestFocus(); input.postDelayed(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT), 200);
        });
        try { latch.await(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        return answer[0];
    }

    /**
     * Any gamepad use switches the controls to pad mode, but only while auto-pad is enabled.
     */
    private void padUsed() { if (controls != null && prefs.getBoolean("autoPad", true)) { releaseAll(); controls.setPadMode(true); } }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int source = event.getSource();
        // Once the game is set up, Start, Mode and Menu never reach SDL. They open the options on
        // key up.
        if (nativeReady && (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START || event.getKeyCode() == KeyEvent.KEYCODE_MENU)) { if (event.getAction() == KeyEvent.ACTION_UP) showOptions(); return true; }
        if (((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) padUsed();
        // Gamepad and joystick keys switch to pad mode, then still go to SDL as usual.
        return super.dispatchKeyEvent(event);
    }
    /**
     * Joystick motion counts as pad use in the same way before SDL handles it.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) padUsed(); return super.dispatchGenericMotionEvent(event); }
    /**
     * Scans all input devices for gamepad or joystick sources. When none is found, the controls
     * leave pad mode.
     */
    private void updatePadPresence() { if (controls == null) return; boolean present = false; for (int id : InputDevice.getDeviceIds()) { InputDevice device = InputDevice.getDevice(id); if (device != null && ((device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD || (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) present = true; } controls.setPadConnected(present); if (!present) controls.setPadMode(false); }
    @Override public void onInputDeviceAdded(int id) { updatePadPresence(); }
    @Override public void onInputDeviceChanged(int id) { updatePadPresence(); }
    @Override public void onInputDeviceRemoved(int id) { updatePadPresence(); }
    /**
     * Held touch keys are released when the activity pauses.
     */
    @Override protected void onPause() { if (nativeReady) releaseAll(); super.onPause(); }
    /**
     * The latch opens so a waiting SDL thread can continue. The overlay pause is lifted and keys
     * are released before SDL shuts down. The process is ended only after a save-and-exit result
     * while the activity is finishing.
     */
    @Override protected void onDestroy() { startupChoice.countDown(); if (inputs != null) inputs.unregisterInputDeviceListener(this); if (nativeReady) { nativeSetOverlayPaused(false); releaseAll(); } keysHandler.removeCallbacksAndMessages(null); super.onDestroy(); if (exitAfterSaving && isFinishing()) android.os.Process.killProcess(android.os.Process.myPid()); }

    public static native void nativeSetAspect(boolean enabled);
    public static native void nativeSetOverlayPaused(boolean paused);
    /**
     * Returns whether the command was accepted. The outcome arrives later through
     * onProgressResult.
     */
    public static native boolean nativeProgressCommand(int command);
    /**
     * Queried each time a save, resume or import choice is offered.
     */
    public static native boolean nativeCanSaveProgress();
    public static native void nativeSelectContinuation();
}
