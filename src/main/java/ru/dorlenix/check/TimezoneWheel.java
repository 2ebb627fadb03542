package ru.dorlenix.check;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel picker for timezone offsets in minutes. It shows three fixed-height rows, with a
 * highlighted band behind the middle row. The row under the band is found from the scroll
 * position, and 140 ms after scrolling stops without a finger on the screen the list snaps to that
 * row. The selection is read through selected() and is not applied anywhere by this view.
 */
final class TimezoneWheel extends FrameLayout {
    private final List<Integer> offsets;
    private final int rowHeight;
    private final ScrollView scroll;
    private final List<TextView> rows = new ArrayList<>();
    /**
     * A single Runnable instance, so removeCallbacks can cancel whichever snap is pending.
     */
    private final Runnable snap = this::snap;
    private boolean touching;

    TimezoneWheel(Context context, List<Integer> values, Integer initial) {
        super(context);
        offsets = new ArrayList<>(values);
        float density = getResources().getDisplayMetrics().density;
        float fontScale = getResources().getConfiguration().fontScale;
        // The height is in dp converted to pixels, with a floor of 92 dp that grows with font
        // scale. For example, fontScale 1.5 gives 108 dp, and at density 2 that is 216 px.
        rowHeight = Math.round(Math.max(92, 72 * fontScale) * density);
        View band = new View(context);
        band.setBackgroundColor(0xFF2B3839);
        addView(band, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight, Gravity.CENTER));
        scroll = new ScrollView(context) {
            @Override public boolean onTouchEvent(MotionEvent event) {
                // Cancels a pending snap while a finger is down, so the snap does not pull the
                // list against the drag.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touching = true;
                    removeCallbacks(snap);
                }
                boolean consumed = super.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    touching = false;
                    // On release or cancel it schedules the snap, which runs 140 ms later unless
                    // further scrolling reposts it.
                    TimezoneWheel.this.postDelayed(snap, 140);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                }
                return consumed;
            }
            @Override public boolean performClick() { return super.performClick(); }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout table = new LinearLayout(context);
        table.setOrientation(LinearLayout.VERTICAL);
        // One row of padding above and below lets row 0 and the last row sit in the middle band.
        // Row i is centred when scrollY equals i times rowHeight.
        table.setPadding(0, rowHeight, 0, rowHeight);
        for (int offset : offsets) {
            TextView row = new TextView(context);
            row.setGravity(Gravity.CENTER);
            row.setTextSize(18);
            row.setTextColor(0xFFAFB8B9);
            // Integer division truncates toward zero, so -330 shows -5.
            row.setText(context.getString(R.string.timezone_row, offset / 60, GraphiteState.city(offset)));
            row.setContentDescription(GraphiteState.offsetLabel(offset));
            row.setPadding(8, 0, 8, 0);
            table.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
            rows.add(row);
            // indexOf gives the first match, so for duplicate offsets a click on a later row
            // scrolls to the earlier one.
            row.setOnClickListener(view -> scroll.smoothScrollTo(0, offsets.indexOf(offset) * rowHeight));
        }
        scroll.addView(table);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight * 3));
        // Each scroll change, including flings and the snap's own smooth scroll, reposts the snap.
        // It therefore runs 140 ms after the last movement and stops once the list is at rest on a
        // row.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            highlight();
            removeCallbacks(snap);
            if (!touching) postDelayed(snap, 140);
        });
        // A null or missing initial value gives -1, which is clamped to the first row.
        int index = offsets.indexOf(initial);
        // Deferred until after layout, because ScrollView clamps scrollTo to the measured content
        // and would otherwise stay at 0.
        post(() -> { scroll.scrollTo(0, Math.max(0, index) * rowHeight); highlight(); });
        setContentDescription("Выбор часового пояса. Прокрутите значения; выбор применяется только кнопкой Применить.");
    }

    int selectedIndex() {
        // Rounds to the nearest row and clamps to the list. For example, rowHeight 184 and scrollY
        // 300 give 1.63, which rounds to row 2. An empty list clamps to 0.
        int row = Math.round((float) scroll.getScrollY() / rowHeight);
        return Math.max(0, Math.min(offsets.size() - 1, row));
    }

    Integer selected() {
        return offsets.isEmpty() ? null : offsets.get(selectedIndex());
    }

    void snap() {
        scroll.smoothScrollTo(0, selectedIndex() * rowHeight);
        highlight();
    }

    private void highlight() {
        int selected = selectedIndex();
        for (int index = 0; index < rows.size(); index++) {
            rows.get(index).setTextColor(index == selected ? 0xFFF3F5F5 : 0xFFAFB8B9);
            rows.get(index).setSelected(index == selected);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Drops a pending snap so it cannot run against a detached view.
        removeCallbacks(snap);
        super.onDetachedFromWindow();
    }
}
