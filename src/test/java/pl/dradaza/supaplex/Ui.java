/*
 * Test helpers that read and tap views on a screen or in the latest dialog. Each tap runs the main
 * looper until it is idle, so work posted by the click finishes before the test goes on. await
 * polls a condition from another thread, idling the looper between checks.
 */
package pl.dradaza.supaplex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Reads and taps what a screen or dialog shows, and waits for work of other threads. */
final class Ui {
    /**
     * Walks the tree depth-first, adding each parent before its children; it fills and returns the
     * caller's list.
     */
    @SuppressWarnings("unchecked") static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add((T) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }
    static String texts(View root) { StringBuilder all = new StringBuilder(); for (TextView v : views(root, TextView.class, new ArrayList<>())) all.append(v.getText()).append('\n'); return all.toString(); }
    static TextView find(View root, String label) {
        // Matches by prefix and takes the first hit in tree order, so "Save" also matches a later
        // "Save and exit".
        for (TextView v : views(root, TextView.class, new ArrayList<>())) if (v.getText().toString().startsWith(label)) return v;
        throw new AssertionError("no " + label + " in " + texts(root));
    }
    static void tap(View root, String label) { find(root, label).performClick(); idle(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    static void answer(int button) { dialog().getButton(button).performClick(); idle(); }
    static View dialogView() { return dialog().getWindow().getDecorView(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of at least 10 ms each (about five seconds), and the assertion
        // then fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(10); }
        assertTrue(done.getAsBoolean());
    }
}
