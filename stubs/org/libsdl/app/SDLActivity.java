/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app.SDLActivity), which no registry serves:
 * not SDL, only what GameActivity uses. It builds SDL's views, starts SDL's main thread with the
 * game stand-in (pl.dradaza.supaplex.NativeGame) and hands Android key codes to it.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.util.Arrays;

import pl.dradaza.supaplex.NativeGame;

public class SDLActivity extends Activity {
    protected RelativeLayout mLayout;
    protected SurfaceView mSurface;
    private Thread mSDLThread;

    protected String[] getLibraries() { return new String[]{"SDL2", "main"}; }
    protected String[] getArguments() { return new String[0]; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only these libraries have a stand-in; any other name fails to load, which leaves mLayout
        // null.
        for (String library : getLibraries()) if (!Arrays.asList("SDL2", "SDL2_mixer", "main").contains(library)) return;
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
        // SDL's main thread asks for the arguments, then runs the game until the activity is
        // destroyed.
        mSDLThread = new Thread(() -> NativeGame.main(this, getArguments()), "SDLThread");
        mSDLThread.setDaemon(true);
        mSDLThread.start();
    }

    @Override protected void onDestroy() { if (mSDLThread != null) mSDLThread.interrupt(); super.onDestroy(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) onNativeKeyDown(event.getKeyCode());
        else if (event.getAction() == KeyEvent.ACTION_UP) onNativeKeyUp(event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }

    public static void onNativeKeyDown(int keycode) { NativeGame.key(keycode, true); }
    public static void onNativeKeyUp(int keycode) { NativeGame.key(keycode, false); }
}
