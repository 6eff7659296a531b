/*
 * Draws a touch HUD over the game and turns finger positions into a set of held key codes that it
 * hands to GameActivity. The layout is computed in a virtual space about 960×540 units:
 * onSizeChanged picks the pixel-per-unit scale, and onApplyWindowInsets plus the configure methods
 * set cutout margins and style before layoutControls places every control. onTouchEvent records
 * each pointer as a Finger bound to the control it first hit. After every event, sendKeys rebuilds
 * the full key set from all live fingers, so no key is ever sent as a separate press or release.
 * onDraw reads the same finger map to highlight pressed controls.
 */
package pl.dradaza.supaplex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/** HUD overlay with the touch game buttons. */
public final class TouchControls extends View {
    /**
     * Positions and radii are in virtual units, meaning pixels divided by unit. The three owner
     * fields hold the pointer id that claimed the joystick or a split pad, with -1 meaning free.
     * movementSequence only grows and stamps split presses so the newest one can win.
     */
    private final GameActivity game; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path(); private final Typeface font = Typeface.create("sans-serif-medium", Typeface.NORMAL); private final HashMap<Integer, Finger> fingers = new HashMap<>(); private final int aqua = 0xFF8BFFE0; private float unit = 1, w = 960, h = 540, dpadX, dpadY, dpadRadius, actionX, actionY, actionRadius, confirmX, confirmY, confirmRadius, splitX, secondaryActionX, size = 1, actionSize = 1, opacity = .64f, safeLeft, safeRight, safeBottom; private int style = BUTTONS, movementOwner = -1, verticalOwner = -1, horizontalOwner = -1, lastDirection; private float stability = .45f; private long movementSequence;
    /**
     * Input styles, kept in the 0..4 range by configureInput.
     */
    static final int BUTTONS = 0, FIXED = 1, FLOATING = 2, SWIPE = 3, SPLIT = 4;
    private float deadzone = .20f; private boolean leftHanded, padMode, padConnected;
    /**
     * Tracks one pointer: the control it first hit, its current and origin positions, its last
     * computed direction and, for split pads, the stamp from its last direction change.
     */
    private static class Finger { String target; float x, y, originX, originY; int direction; long sequence;
        Finger(String t, float x, float y) { target = t; this.x = x; this.y = y; originX = x; originY = y; } }
    public TouchControls(GameActivity activity) { super(activity); game = activity; setContentDescription(game.text(R.string.hud_description)); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); }
    /** Applies size, opacity and handedness settings. */
    void configure(float newSize, float newOpacity, boolean newLeftHanded) { cancelTouches(); size = newSize; opacity = newOpacity; leftHanded = newLeftHanded; layoutControls(); setContentDescription(game.text(R.string.hud_description)); invalidate(); }
    /**
     * Clamps the action-button scale to .75..1.6 before relayout; a value of 2 becomes 1.6.
     */
    void configureAction(float newSize) { cancelTouches(); actionSize = Math.max(.75f, Math.min(1.6f, newSize)); layoutControls(); invalidate(); }
    /**
     * Each setting is clamped, so an out-of-range style such as 7 becomes SPLIT and a deadzone of
     * .5 becomes .38. Touches are dropped first because layout and hit areas change.
     */
    void configureInput(int newStyle, float newDeadzone, float newStability) { cancelTouches(); style = Math.max(BUTTONS, Math.min(SPLIT, newStyle)); deadzone = Math.max(.08f, Math.min(.38f, newDeadzone)); stability = Math.max(0f, Math.min(1f, newStability)); layoutControls(); invalidate(); }
    /**
     * Touches are cancelled only on a real change, so held keys are released when the HUD switches
     * between pad and touch mode.
     */
    void setPadMode(boolean activeValue) { if (padMode != activeValue) { padMode = activeValue; cancelTouches(); invalidate(); } }
    /**
     * Only changes the title label, so a redraw is enough.
     */
    void setPadConnected(boolean connectedValue) { padConnected = connectedValue; invalidate(); }
    /** Forgets all touches and releases every held key. */
    void cancelTouches() { fingers.clear(); horizontalOwner = verticalOwner = movementOwner = -1; lastDirection = 0; game.setTouchKeys(Collections.emptySet()); invalidate(); }
    /**
     * Cutout insets arrive in pixels and are read only from API 28 (P) onward; layoutControls
     * divides them by unit.
     */
    @Override public WindowInsets onApplyWindowInsets(WindowInsets insets) { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) { safeLeft = insets.getDisplayCutout().getSafeInsetLeft(); safeRight = insets.getDisplayCutout().getSafeInsetRight(); safeBottom = insets.getDisplayCutout().getSafeInsetBottom(); } else { safeLeft = safeRight = safeBottom = 0; } layoutControls(); return insets; }
    /**
     * Scale fits a 960×540 box: 1920×1080 gives unit 2 with w 960 and h 540, while 2400×1080 gives
     * unit 2 with w 1200, so wider screens gain width. Fingers are dropped because all hit areas
     * move.
     */
    @Override protected void onSizeChanged(int cw, int ch, int ow, int oh) { cancelTouches(); unit = Math.min(cw / 960f, ch / 540f); w = cw / unit; h = ch / unit; layoutControls(); }

    /**
     * At size 1 on a 960×540 layout with no cutouts: dpadRadius 77, dpad centre (101, 423), action
     * at (905, 473), confirm at (906, 401). SPLIT raises the action button above the pad row and
     * sets confirm beside it. Left-handed mirrors every x across the width, which must come after
     * the SPLIT adjustments.
     */
    private void layoutControls() { dpadRadius = 77 * size; actionRadius = 25 * actionSize; confirmRadius = 24; dpadX = safeLeft / unit + 24 + dpadRadius; dpadY = h - safeBottom / unit - 40 - dpadRadius; actionX = w - safeRight / unit - 30 - actionRadius; actionY = h - safeBottom / unit - 42 - actionRadius; confirmX = w - safeRight / unit - 30 - confirmRadius; confirmY = actionY - actionRadius - confirmRadius - 23 * size; splitX = w - safeRight / unit - 24 - dpadRadius; secondaryActionX = safeLeft / unit + 30 + actionRadius; if (style == SPLIT) { actionY = dpadY - dpadRadius * .65f - actionRadius - 36 * size; confirmX = actionX - actionRadius - confirmRadius - 24 * size; confirmY = actionY; } if (leftHanded) { dpadX = w - dpadX; actionX = w - actionX; confirmX = w - confirmX; splitX = w - splitX; secondaryActionX = w - secondaryActionX; } }
    /**
     * Alpha is scaled by the global opacity, so alpha .8 at opacity .64 gives round(130.56) = 131.
     */
    private void color(int c, float alpha) { paint.setColor(c); paint.setAlpha(Math.round(255 * alpha * opacity)); }
    /**
     * Draws a filled disc, a halo when pressed, and an outline. Primary buttons get an extra inner
     * ring, and the shared paint is left in FILL style for later calls.
     */
    private void circle(Canvas c, float x, float y, float r, boolean pressed, boolean primary) { paint.setStyle(Paint.Style.FILL); color(0xFF05151E, pressed ? .95f : .80f); c.drawCircle(x, y, r, paint); if (pressed) { color(aqua, .12f); c.drawCircle(x, y, r + 5, paint); } paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(pressed ? 2f : 1.1f); color(!primary && !pressed ? 0xFFCCE4ED : aqua, pressed ? 1f : .65f); c.drawCircle(x, y, r - 1, paint); if (primary) { paint.setStrokeWidth(1); color(aqua, .22f); c.drawCircle(x, y, r - 6, paint); } paint.setStyle(Paint.Style.FILL); }
    private void text(Canvas c, String s, float x, float y, float sz, int col, float alpha) { paint.setTypeface(font); paint.setTextSize(sz); paint.setTextAlign(Paint.Align.CENTER); color(col, alpha); c.drawText(s, x, y, paint); }
    /**
     * Linear scan of live fingers, so a control shows as pressed while any finger is bound to it,
     * even if that finger has slid away.
     */
    private boolean active(String target) { for (Finger f : fingers.values()) if (f.target.equals(target)) return true; return false; }
    private void line(Canvas c, float ax, float ay, float bx, float by) { c.drawLine(ax, ay, bx, by, paint); }

    private void arrow(Canvas c, float x, float y, float angle, boolean pressed) { c.save(); c.translate(x, y); c.rotate(angle); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.6f * size); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); color(pressed ? aqua : 0xFFE2EDF4, pressed ? 1f : .85f); path.reset(); path.moveTo(-7 * size, 3 * size); path.lineTo(0, -4 * size); path.lineTo(7 * size, 3 * size); c.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); c.restore(); }

    /**
     * The canvas is scaled by unit so everything below draws in virtual units. The menu and pause
     * buttons are always drawn at the top corners.
     */
    @Override protected void onDraw(Canvas c) { super.onDraw(c); c.save(); c.scale(unit, unit); float left = safeLeft / unit, right = w - safeRight / unit; circle(c, left + 32, 32, 21, active("menu"), false); color(0xFFEEFAFF, 1); for (int i = -1; i <= 1; ++i) c.drawCircle(left + 32 + i * 6, 32, 1.7f, paint); circle(c, right - 32, 32, 21, active("pause"), false); color(0xFFEEFAFF, 1); c.drawRoundRect(right - 38, 25, right - 34, 39, 1, 1, paint); c.drawRoundRect(right - 30, 25, right - 26, 39, 1, 1, paint);
        // Pad mode shows only the pill that restores touch input. Otherwise, for FLOATING and
        // SWIPE, the joystick base follows the origin of the finger that owns it.
        if (padMode) { color(0xFF05151E, .90f); c.drawRoundRect(left + 62, 13, left + 161, 51, 19, 19, paint); text(c, game.text(R.string.enable_touch), left + 111, 36, 9, aqua, 1); }
        else { text(c, padConnected ? "SUPAPLEX  /  PAD" : "SUPAPLEX", left + 112, 36, 10, 0xFFE1EEF4, .85f); float baseX = dpadX, baseY = dpadY, knobX = 0, knobY = 0; int active = 0; Finger movement = null; for (Finger f : fingers.values()) if (f.target.equals("dpad")) { movement = f; active = f.direction; if (style == FLOATING || style == SWIPE) { baseX = f.originX; baseY = f.originY; } }
        // SPLIT highlights lastDirection, the single direction chosen in sendKeys, so only one
        // arrow lights at a time. Vertical buttons sit at dpadX and horizontal ones at splitX.
        if (style == SPLIT) { active = lastDirection; drawDirectionButton(c, dpadX, dpadY - dpadRadius * .65f, 0, active == KeyEvent.KEYCODE_DPAD_UP); drawDirectionButton(c, dpadX, dpadY + dpadRadius * .65f, 180, active == KeyEvent.KEYCODE_DPAD_DOWN); drawDirectionButton(c, splitX - dpadRadius * .65f, dpadY, 270, active == KeyEvent.KEYCODE_DPAD_LEFT); drawDirectionButton(c, splitX + dpadRadius * .65f, dpadY, 90, active == KeyEvent.KEYCODE_DPAD_RIGHT); }
        else if (style == BUTTONS) { drawDirectionButton(c, dpadX, dpadY - dpadRadius * .65f, 0, active == KeyEvent.KEYCODE_DPAD_UP); drawDirectionButton(c, dpadX + dpadRadius * .65f, dpadY, 90, active == KeyEvent.KEYCODE_DPAD_RIGHT); drawDirectionButton(c, dpadX, dpadY + dpadRadius * .65f, 180, active == KeyEvent.KEYCODE_DPAD_DOWN); drawDirectionButton(c, dpadX - dpadRadius * .65f, dpadY, 270, active == KeyEvent.KEYCODE_DPAD_LEFT); }
        else { circle(c, baseX, baseY, dpadRadius, active("dpad"), false); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); color(aqua, .24f); c.drawCircle(baseX, baseY, dpadRadius * deadzone, paint); paint.setStyle(Paint.Style.FILL); arrow(c, baseX, baseY - dpadRadius * .65f, 0, active == KeyEvent.KEYCODE_DPAD_UP); arrow(c, baseX + dpadRadius * .65f, baseY, 90, active == KeyEvent.KEYCODE_DPAD_RIGHT); arrow(c, baseX, baseY + dpadRadius * .65f, 180, active == KeyEvent.KEYCODE_DPAD_DOWN); arrow(c, baseX - dpadRadius * .65f, baseY, 270, active == KeyEvent.KEYCODE_DPAD_LEFT); knobX = movement == null ? 0 : movement.x - baseX; knobY = movement == null ? 0 : movement.y - baseY; if (style == SWIPE && active != 0) { knobX = active == KeyEvent.KEYCODE_DPAD_LEFT ? -dpadRadius : active == KeyEvent.KEYCODE_DPAD_RIGHT ? dpadRadius : 0; knobY = active == KeyEvent.KEYCODE_DPAD_UP ? -dpadRadius : active == KeyEvent.KEYCODE_DPAD_DOWN ? dpadRadius : 0; } float d = (float) Math.hypot(knobX, knobY); if (d > dpadRadius * .36f) { knobX *= dpadRadius * .36f / d; knobY *= dpadRadius * .36f / d; } color(active("dpad") ? aqua : 0xFFA9C7D4, active("dpad") ? .4f : .16f); c.drawCircle(baseX + knobX, baseY + knobY, dpadRadius * .29f, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); color(0xFFD2E9F4, .30f); c.drawCircle(baseX + knobX, baseY + knobY, dpadRadius * .29f, paint); paint.setStyle(Paint.Style.FILL); }
        // Action and confirm are drawn in every touch style; SPLIT adds a second action button on
        // the other side.
        drawAction(c, actionX, actionY); if (style == SPLIT) drawAction(c, secondaryActionX, actionY); circle(c, confirmX, confirmY, confirmRadius, active("confirm"), false); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f); paint.setStrokeCap(Paint.Cap.ROUND); color(0xFFE6F5FF, 1); path.reset(); path.moveTo(confirmX - 8, confirmY); path.lineTo(confirmX - 2, confirmY + 6); path.lineTo(confirmX + 9, confirmY - 7); c.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); }
        c.restore(); }

    /**
     * Circular hit test by Euclidean distance, with the boundary counted as inside.
     */
    private boolean inside(float px, float py, float cx, float cy, float r) { return Math.hypot(px - cx, py - cy) <= r; }
    /**
     * The bolt glyph is defined for a radius-40 button and scaled by actionRadius/40. The label
     * size never drops below 6.5.
     */
    private void drawAction(Canvas c, float x, float y) { circle(c, x, y, actionRadius, active("action"), true); c.save(); c.translate(x, y - actionRadius * .16f); c.scale(actionRadius / 40f, actionRadius / 40f); color(aqua, 1); path.reset(); path.moveTo(3,-19); path.lineTo(-12,3); path.lineTo(-2,3); path.lineTo(-6,18); path.lineTo(13,-6); path.lineTo(3,-6); path.close(); c.drawPath(path, paint); c.restore(); text(c, game.text(R.string.action), x, y + actionRadius * .66f, Math.max(6.5f, 7.2f * actionSize), aqua, 1); }
    /**
     * Square hit areas with half-side .28 × dpadRadius. The vertical pad tests only up and down
     * and the horizontal pad only left and right, so a finger can report just its own axis. It
     * returns 0 in the gaps between buttons.
     */
    private int splitButtonAt(float px, float py, boolean vertical) { float offset = dpadRadius * .65f, radius = dpadRadius * .28f; if (vertical && Math.abs(px - dpadX) <= radius) { if (Math.abs(py - (dpadY - offset)) <= radius) return KeyEvent.KEYCODE_DPAD_UP; if (Math.abs(py - (dpadY + offset)) <= radius) return KeyEvent.KEYCODE_DPAD_DOWN; } else if (!vertical && Math.abs(py - dpadY) <= radius) { if (Math.abs(px - (splitX - offset)) <= radius) return KeyEvent.KEYCODE_DPAD_LEFT; if (Math.abs(px - (splitX + offset)) <= radius) return KeyEvent.KEYCODE_DPAD_RIGHT; } return 0; }
    private void drawDirectionButton(Canvas c, float x, float y, float angle, boolean pressed) { float radius = dpadRadius * .28f; color(pressed ? aqua : 0xFF05151E, pressed ? .35f : .88f); c.drawRoundRect(x - radius, y - radius, x + radius, y + radius, 8 * size, 8 * size, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(pressed ? 2f : 1f); color(pressed ? aqua : 0xFFCCE4ED, pressed ? 1f : .65f); c.drawRoundRect(x - radius, y - radius, x + radius, y + radius, 8 * size, 8 * size, paint); paint.setStyle(Paint.Style.FILL); arrow(c, x, y, angle, pressed); }

    /**
     * Tested in the order up, right, down, left, and returns 0 between buttons. With radius 77 the
     * buttons sit 50.05 units from the centre with half-side 21.56.
     */
    private int buttonAt(float px, float py) { float offset = dpadRadius * .65f, radius = dpadRadius * .28f; if (Math.abs(px-dpadX) <= radius && Math.abs(py-(dpadY-offset)) <= radius) return KeyEvent.KEYCODE_DPAD_UP; if (Math.abs(px-(dpadX+offset)) <= radius && Math.abs(py-dpadY) <= radius) return KeyEvent.KEYCODE_DPAD_RIGHT; if (Math.abs(px-dpadX) <= radius && Math.abs(py-(dpadY+offset)) <= radius) return KeyEvent.KEYCODE_DPAD_DOWN; if (Math.abs(px-(dpadX-offset)) <= radius && Math.abs(py-dpadY) <= radius) return KeyEvent.KEYCODE_DPAD_LEFT; return 0; }
    /** Direction from movement relative to the touch origin; stability resists switching between axes. */
    private int joystickDirection(Finger finger) {
        // In SWIPE the first direction past the deadzone stays latched until the finger lifts.
        if (style == SWIPE && finger.direction != 0) return finger.direction;
        // Offset is measured from the origin, which is the pad centre for FIXED and the touch-down
        // point for FLOATING and SWIPE. With radius 77 and deadzone .2, anything within 15.4 units
        // gives no direction.
        float x = finger.x - finger.originX, y = finger.y - finger.originY; if (Math.hypot(x, y) <= dpadRadius * deadzone) return 0;
        boolean horizontal = Math.abs(x) > Math.abs(y); boolean previousHorizontal = finger.direction == KeyEvent.KEYCODE_DPAD_LEFT || finger.direction == KeyEvent.KEYCODE_DPAD_RIGHT;
        // Hysteresis: with stability .45, previously horizontal, x = 30 and y = 40, the limit is
        // 30 × 1.405 + 3.465 = 45.6. Since 40 is below it, the direction stays horizontal. With
        // stability 0 the larger axis wins at once.
        if (style != SWIPE && finger.direction != 0 && horizontal != previousHorizontal) { float old = previousHorizontal ? Math.abs(x) : Math.abs(y); float next = previousHorizontal ? Math.abs(y) : Math.abs(x); if (next < old * (1f + .9f * stability) + dpadRadius * .10f * stability) horizontal = previousHorizontal; }
        // Screen y grows downward, so a negative y means up.
        return horizontal ? (x < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT) : (y < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
    }
    /**
     * Checks run in priority order: menu, pause, then in pad mode only the restore pill. After
     * that come action, confirm, and finally the movement controls. In FLOATING, when
     * nativeCanSaveProgress returns true, a touch in the lower half on the pad's side also starts
     * the joystick.
     */
    private String hit(float x, float y) { if (inside(x, y, safeLeft / unit + 32, 32, 25)) return "menu"; if (inside(x, y, w - safeRight / unit - 32, 32, 25)) return "pause"; if (padMode) return y < 57 && x > safeLeft / unit + 60 && x < safeLeft / unit + 165 ? "restore" : null; if (inside(x, y, actionX, actionY, actionRadius + 9)) return "action"; if (style == SPLIT && inside(x, y, secondaryActionX, actionY, actionRadius + 9)) return "action"; if (inside(x, y, confirmX, confirmY, confirmRadius + 8)) return "confirm"; if (style == SPLIT) { if (inside(x, y, dpadX, dpadY, dpadRadius + 9)) return "splitVertical"; if (inside(x, y, splitX, dpadY, dpadRadius + 9)) return "splitHorizontal"; return null; } if (inside(x, y, dpadX, dpadY, dpadRadius + 9)) return "dpad"; if (style == FLOATING && GameActivity.nativeCanSaveProgress() && y > h * .5f && y < h - safeBottom / unit - 12 && (leftHanded ? x > w * .57f : x < w * .43f)) return "dpad"; return null; }

    private void sendKeys() {
        // newestSplitTouch starts at -1 so any stamped press, all of which are at least 1, beats
        // it.
        Set<Integer> keys = new HashSet<>(); int newestSplitDirection = 0; long newestSplitTouch = -1;
        // Action and confirm stay held only while the finger is within 1.6× or 1.7× their radius,
        // so sliding off releases them. A split finger gets a new stamp each time it moves onto a
        // different button.
        for (Finger f : fingers.values()) { if (f.target.equals("dpad")) { f.direction = style == BUTTONS ? buttonAt(f.x,f.y) : joystickDirection(f); if (f.direction != 0) keys.add(f.direction); }
        else if (f.target.equals("splitVertical") || f.target.equals("splitHorizontal")) { int previous = f.direction; f.direction = splitButtonAt(f.x, f.y, f.target.equals("splitVertical")); if (f.direction != 0 && f.direction != previous) f.sequence = ++movementSequence; if (f.direction != 0 && f.sequence > newestSplitTouch) { newestSplitTouch = f.sequence; newestSplitDirection = f.direction; } } else if (f.target.equals("action") && (inside(f.x,f.y,actionX,actionY,actionRadius*1.6f) || style == SPLIT && inside(f.x,f.y,secondaryActionX,actionY,actionRadius*1.6f))) keys.add(KeyEvent.KEYCODE_SPACE); else if (f.target.equals("confirm") && inside(f.x,f.y,confirmX,confirmY,confirmRadius*1.7f)) keys.add(KeyEvent.KEYCODE_ENTER); }
        // In SPLIT, both pads may be held but only the most recently pressed direction is sent.
        if (style == SPLIT) { lastDirection = newestSplitDirection; if (lastDirection != 0) keys.add(lastDirection); }
        game.setTouchKeys(keys); invalidate(); }

    @Override public boolean performClick() { super.performClick(); game.showOptions(); return true; }
    /**
     * If the first finger misses every control, it returns false, so the rest of that gesture goes
     * to other views. A second finger that hits an already owned joystick or split pad is ignored.
     * BUTTONS and FIXED pin the origin to the pad centre. Menu, pause and restore fire on lift,
     * and only when the lift point still hits the same control.
     */
    @Override public boolean onTouchEvent(MotionEvent e) { int action = e.getActionMasked(), pointer = e.getActionIndex(), id = e.getPointerId(pointer); float px = e.getX(pointer) / unit, py = e.getY(pointer) / unit; if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) { String target = hit(px,py); if (action == MotionEvent.ACTION_DOWN && target == null) return false; if ("dpad".equals(target) && movementOwner != -1) target = null; if ("splitVertical".equals(target) && verticalOwner != -1) target = null; if ("splitHorizontal".equals(target) && horizontalOwner != -1) target = null; if (target != null) { Finger finger = new Finger(target,px,py); if (target.equals("dpad")) { movementOwner = id; if (style == BUTTONS || style == FIXED) { finger.originX = dpadX; finger.originY = dpadY; } } if (target.equals("splitVertical")) verticalOwner = id; if (target.equals("splitHorizontal")) horizontalOwner = id; fingers.put(id, finger); } }
    else if (action == MotionEvent.ACTION_MOVE) for (int i = 0; i < e.getPointerCount(); ++i) { Finger f = fingers.get(e.getPointerId(i)); if (f != null) { f.x = e.getX(i)/unit; f.y = e.getY(i)/unit; } }
    else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { Finger f = fingers.remove(id); if (id == movementOwner) movementOwner = -1; if (id == verticalOwner) verticalOwner = -1; if (id == horizontalOwner) horizontalOwner = -1; if (f != null && f.target.equals(hit(px,py))) { if (f.target.equals("menu")) game.showOptions(); else if (f.target.equals("pause")) game.togglePause(); else if (f.target.equals("restore")) setPadMode(false); } }
    else if (action == MotionEvent.ACTION_CANCEL) { fingers.clear(); horizontalOwner = verticalOwner = movementOwner = -1; }
    // Keys are recomputed after every handled event, including up and cancel, so removed fingers
    // release their keys here.
    sendKeys(); return true; }
}
