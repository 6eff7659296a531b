package pl.dradaza.supaplex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.dradaza.supaplex.Ui.*;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    @Test public void firstStartShowsTheImportScreenAndSwitchesLanguage() {
        ActivityController<ImportActivity> screen = Robolectric.buildActivity(ImportActivity.class).setup();
        String shown = texts(screen.get().getWindow().getDecorView());
        for (String text : new String[]{"Add your PC/DOS game files", "Original sound: tool instructions", "Choose folder", "Choose ZIP", "Polski / English", "Owners of the PC/DOS game"})
            assertTrue(text, shown.contains(text));
        tap(screen.get().getWindow().getDecorView(), "Polski / English");
        shown = texts(screen.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Dodaj własne pliki gry PC/DOS") && shown.contains("Wybierz folder") && shown.contains("Wybierz ZIP"));
    }
}
