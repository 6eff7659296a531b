/*
 * Stand-in for the native game library "main" (the game with SDL's native parts): not the game,
 * only a menu, a level with the player's cell, the player's name and the progress commands, so
 * that GameActivity runs. Under Robolectric, a shadow binds GameActivity's native methods to it.
 */
package pl.dradaza.supaplex;

import android.app.Activity;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class NativeGame {
    static volatile NativeGame current;
    static volatile boolean aspect, paused;
    private static volatile boolean continuation;
    private final GameActivity game;
    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    /** The keyboard state: the keys that are down now. */
    final Set<Integer> held = ConcurrentHashMap.newKeySet();
    volatile boolean level;
    volatile String name;
    volatile int x, y;
    private int command;

    private NativeGame(GameActivity game) { this.game = game; }

    /** Runs on SDL's main thread until it is interrupted; "-v" resumes the selected continuation. */
    public static void main(Activity host, String[] args) {
        NativeGame run = new NativeGame((GameActivity) host);
        paused = false; current = run;
        if (args.length > 0 && args[0].equals("-v") && continuation) run.load();
        continuation = false;
        try { while (true) run.events.take().run(); } catch (InterruptedException stopped) { if (current == run) current = null; }
    }

    public static void key(int code, boolean down) {
        NativeGame run = current;
        if (run == null) return;
        if (!down) run.held.remove(code);
        else if (run.held.add(code) && !paused) run.events.add(() -> run.press(code));
    }

    static void selectContinuation() { continuation = true; }
    static boolean canSave() { NativeGame run = current; return run != null && run.level; }

    /** 1 saves, 2 saves before exit, 3 loads; refused while one is pending, and saves outside a level. */
    static boolean progressCommand(int type) {
        NativeGame run = current;
        if (run == null) return false;
        synchronized (run) { if (run.command != 0 || type != 3 && !run.level) return false; run.command = type; }
        run.events.add(() -> run.carryOut(type));
        return true;
    }

    private void press(int code) {
        if (!level) {
            if (code != KeyEvent.KEYCODE_ENTER) return;
            if (name == null) name = game.requestPlayerName(8);
            if (name == null || name.isEmpty()) { name = null; return; }
            level = true; x = 0; y = 0;
        }
        else if (code == KeyEvent.KEYCODE_ESCAPE) level = false;
        else if (code == KeyEvent.KEYCODE_DPAD_LEFT) x--;
        else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) x++;
        else if (code == KeyEvent.KEYCODE_DPAD_UP) y--;
        else if (code == KeyEvent.KEYCODE_DPAD_DOWN) y++;
    }

    private File saveFile() { return new File(game.getFilesDir(), "CONTINUE.SAV"); }

    private void carryOut(int type) {
        int status = type;
        if (type == 3) status = load() ? 0 : -3;
        else try (FileWriter out = new FileWriter(saveFile(), StandardCharsets.UTF_8)) { out.write(name + "\n" + x + "\n" + y); } catch (IOException failed) { status = -1; }
        synchronized (this) { command = 0; }
        game.onProgressResult(status);
    }

    private boolean load() {
        try {
            String[] saved = new String(Files.readAllBytes(saveFile().toPath()), StandardCharsets.UTF_8).split("\n");
            int savedX = Integer.parseInt(saved[1]), savedY = Integer.parseInt(saved[2]);
            name = saved[0]; x = savedX; y = savedY; level = true;
            return true;
        } catch (IOException | RuntimeException unreadable) { return false; }
    }
}
