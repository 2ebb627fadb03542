/*
 * Draws one round vehicle-control button with a two-line title and status underneath. show() takes
 * its text, enabled state, highlight and bound confirmation from a TelematicsController. A click
 * submits only when the confirmation captured at press time is still both the one last bound and
 * the one last drawn, so a press can only act on what was on screen. onMeasure sizes the circle to
 * the space left above the labels and moves the labels to sit just below it; onDraw then paints
 * the circle and the centred icon.
 */
package ru.dorlenix.check;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TelematicsButton extends FrameLayout {
    private final TelematicsState.Control control;
    private final Drawable icon;
    private final LinearLayout labels;
    private final TextView title;
    private final TextView state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TelematicsController controller;
    /**
     * bound comes from the latest show(), drawn is whatever was bound at the last dispatchDraw,
     * and pressed is drawn as captured by beginPress.
     */
    private TelematicsController.Confirmation bound, drawn, pressed;
    private boolean active, hasPress;
    /**
     * -1 means nothing has been submitted yet. Otherwise it holds the uptimeMillis of the last
     * accepted submit.
     */
    private long lastSubmit = -1L;
    private float cx, cy, radius;

    TelematicsButton(Context context, TelematicsState.Control control) {
        super(context);
        this.control = control;
        setWillNotDraw(false);
        setClickable(true);
        setFocusable(true);
        final int drawable;
        switch (control) {
            case LOCKS:
                setId(R.id.telematics_locks);
                drawable = R.drawable.ic_telematics_central_lock;
                break;
            case TRUNK:
                setId(R.id.telematics_trunk);
                drawable = R.drawable.ic_telematics_tailgate;
                break;
            case FIND:
                setId(R.id.telematics_find);
                drawable = R.drawable.ic_telematics_vehicle_search;
                break;
            case HEAT:
                setId(R.id.telematics_preheat);
                drawable = R.drawable.ic_telematics_cabin_heat;
                break;
            case COOL:
                setId(R.id.telematics_cool);
                drawable = R.drawable.ic_telematics_cabin_cool;
                break;
            default:
                throw new IllegalArgumentException("Unknown vehicle control");
        }
        // mutate() keeps the tint set in show() from changing other holders of the same drawable.
        icon = context.getDrawable(drawable).mutate();
        labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER);
        title = label(14);
        title.setLines(2);
        title.setText(control.title());
        title.setGravity(Gravity.CENTER);
        // Both labels get a fixed two-line height, so a change between one and two lines of text
        // does not move the circle.
        title.setHeight((int) Math.ceil(title.getPaint().getFontSpacing() * 2f));
        state = label(13);
        state.setLines(2);
        state.setHeight((int) Math.ceil(state.getPaint().getFontSpacing() * 2f));
        state.setTextColor(0xFFAFB8B9);
        labels.addView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        labels.addView(state, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The labels are hidden from accessibility because show() puts their text into this view's
        // content description.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Accessibility services announce this view as a Button rather than a FrameLayout.
                info.setClassName(Button.class.getName());
            }
        });
    }

    private TextView label(int sp) {
        TextView view = new TextView(getContext());
        view.setTextSize(sp);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFFF3F5F5);
        return view;
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Call this whenever controller state changes, since it is the only place that rebinds the
     * confirmation and refreshes the text, enabled state and highlight.
     */
    void show(TelematicsController nextController) {
        controller = nextController;
        String next = nextController.direction(control);
        boolean canSubmit = next != null && nextController.canSubmit(next);
        if (!canSubmit) {
            bound = null;
        } else if (bound == null || bound.session != nextController.scope() || !next.equals(bound.action)) {
            bound = nextController.confirmation(next);
        }
        String text = next == null ? control.title() : TelematicsCommand.title(next);
        String status = nextController.buttonNote(control, next, canSubmit);
        title.setText(text);
        state.setText(status);
        setEnabled(canSubmit);
        setFocusable(canSubmit);
        // A control that cannot be submitted still shows as active if it is climate-group or
        // LOCKS. In every case the controller must report the state as observed active.
        active = (canSubmit
                || control.group == TelematicsState.Action.CLIMATE || control == TelematicsState.Control.LOCKS)
                && nextController.observedActive(control, next);
        setSelected(active);
        icon.setTint(canSubmit ? (active ? 0xFF9CCAB9 : 0xFFF3F5F5) : 0xFF879092);
        state.setTextColor(active ? 0xFF9CCAB9 : 0xFFAFB8B9);
        setContentDescription(text + ". " + status);
        invalidate();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // drawn is updated only after the children have been drawn, so it reflects a confirmation
        // the user could have seen.
        drawn = bound;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) beginPress();
        // A cancelled gesture drops the captured press, so performClick falls back to drawn.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) hasPress = false;
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_NUMPAD_ENTER || code == KeyEvent.KEYCODE_SPACE)
                && event.getRepeatCount() == 0) {
            beginPress();
        }
        return super.onKeyDown(code, event);
    }

    private void beginPress() {
        pressed = drawn;
        hasPress = true;
    }

    @Override public boolean performClick() {
        // Touch and key clicks use the confirmation captured at press time; a click with no press
        // (for example, one from accessibility) uses drawn.
        TelematicsController.Confirmation press = hasPress ? pressed : drawn;
        hasPress = false;
        long now = SystemClock.uptimeMillis();
        // If show() rebound between the press and the click, or the view has not yet redrawn with
        // the new binding, the identities differ and the click is ignored.
        if (!isEnabled() || press == null || press != bound || press != drawn) return false;
        // With a 300 ms timeout and a submit at 1000 ms, a click at 1250 ms is dropped and one at
        // 1301 ms goes through.
        if (lastSubmit >= 0 && now - lastSubmit
                <= ViewConfiguration.getDoubleTapTimeout()) return false;
        // On a refused submit the button refreshes from the controller, so stale text or an
        // outdated enabled state is corrected.
        if (!controller.submit(press)) {
            show(controller);
            return false;
        }
        // The debounce window starts only from an accepted submit.
        lastSubmit = now;
        super.performClick();
        return true;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Below 144dp of width the status text shrinks from 13sp to 11sp, and this happens before
        // measuring so the label height reflects the change.
        state.setTextSize(MeasureSpec.getSize(widthSpec) < dp(144) ? 11 : 13);
        super.onMeasure(widthSpec, heightSpec);
        // With density 1, height 180, labels 60 and width 120: usable is 118, the diameter is
        // min(86, 108, 116) = 86, cy is 59, radius is 43, and the top margin is 59 + 43 + 2 = 104.
        float usableHeight = Math.max(0, getMeasuredHeight() - labels.getMeasuredHeight() - dp(2));
        float diameter = Math.min(dp(86), Math.min(getMeasuredWidth() - dp(12), usableHeight - dp(2)));
        cx = getMeasuredWidth() / 2f;
        cy = usableHeight / 2f;
        // When the space is too small the diameter goes negative, and this clamps it so no circle
        // is drawn.
        radius = Math.max(0, diameter / 2f);
        // The labels switch from bottom gravity to a top margin under the circle. The layout pass
        // that follows measure reads these params.
        LayoutParams params = (LayoutParams) labels.getLayoutParams();
        params.gravity = Gravity.TOP;
        params.topMargin = Math.round(cy + radius) + dp(2);
    }

    /**
     * This is the drawn circle's diameter in pixels, and it is 0 until the first measure.
     */
    float diameter() { return radius * 2f; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // Pressed takes priority over active, which takes priority over idle, for the fill colour.
        paint.setColor(isPressed() ? 0xFF2B393B : active ? 0xFF243B36 : 0xFF20282B);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(active ? 0xFF9CCAB9 : 0xFF3D484C);
        canvas.drawCircle(cx, cy, radius, paint);
        // halfSize is a half-width, so the icon spans at most 54dp, or 70% of the circle's
        // diameter.
        int halfSize = (int) Math.min(dp(27), radius * 0.7f);
        icon.setBounds(Math.round(cx) - halfSize, Math.round(cy) - halfSize,
                Math.round(cx) + halfSize, Math.round(cy) + halfSize);
        icon.draw(canvas);
    }

    /**
     * The fill depends on isPressed(), which the framework does not redraw for on its own here, so
     * every state change forces a repaint.
     */
    @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }
}
