package pl.dradaza.supaplex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Binds GameActivity's native methods to the game stand-in, NativeGame. */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
    @Implementation public static void nativeSetAspect(boolean enabled) { NativeGame.aspect = enabled; }
    /**
     * While paused is true, NativeGame.key still records keys as held but queues no presses.
     */
    @Implementation public static void nativeSetOverlayPaused(boolean paused) { NativeGame.paused = paused; }
    /**
     * Returns false when no game is running, a command is pending, or a save (type 1 or 2) is
     * asked outside a level.
     */
    @Implementation public static boolean nativeProgressCommand(int command) { return NativeGame.progressCommand(command); }
    @Implementation public static boolean nativeCanSaveProgress() { return NativeGame.canSave(); }
    @Implementation public static void nativeSelectContinuation() { NativeGame.selectContinuation(); }
}
