/*
 * Builds a vehicle telematics panel entirely in code: a tappable connection banner, battery and
 * fuel cards, two temperature columns, a grid of control buttons and a progress overlay stacked
 * over that grid. show() reads the controller's snapshot and connection state and refreshes every
 * widget, and it stores its arguments so later reposted refreshes can replay them. onMeasure
 * switches between a normal and a compact layout at a 500dp height threshold and then reposts
 * show(), because metric text formatting depends on the mode. At most one details dialog is kept;
 * it is dismissed when the view hides or detaches, or when the controller's scope differs from the
 * one it was opened under.
 */
package ru.dorlenix.check;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class TelematicsView extends LinearLayout {
    private final TextView status, stage, battery, electric, fuel, range, cabin, outside;
    private final ImageView vehicle;
    private final Button wake;
    private final ImageButton simSettings;
    private final TextView wakeNotice;
    private final LinearLayout grid, overlay;
    private final List<TelematicsButton> buttons = new ArrayList<>();
    /**
     * The cards, numbers, percentages and ranges lists are parallel: energy() appends one entry to
     * each per card, and onMeasure walks them by the same index. rows holds the control rows so
     * their top margins can be tightened in compact mode.
     */
    private final List<LinearLayout> cards = new ArrayList<>(), numbers = new ArrayList<>(), rows = new ArrayList<>();
    private final List<TextView> percentages = new ArrayList<>(), ranges = new ArrayList<>();
    /**
     * details is the single open dialog; panelScope is the controller scope captured when it
     * opened, which show() compares against to close a dialog that belongs to another session.
     */
    private AlertDialog details;
    private AuthSession panelScope;
    /**
     * compact is the last mode chosen in onMeasure; freePlus and wakeAllowed keep the last show()
     * arguments for reposted refreshes.
     */
    private boolean compact, freePlus, wakeAllowed;
    /**
     * Stays null until the first show(); the click handlers and reposted refreshes check it before
     * use.
     */
    TelematicsController controller;
    private LinearLayout energy, temperatures;
    public TelematicsView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
        LinearLayout connection = new LinearLayout(context);
        connection.setId(R.id.connection_banner);
        connection.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable connectionBackground = new GradientDrawable();
        connectionBackground.setColor(0xff20282b);
        connectionBackground.setCornerRadius(dp(12));
        connection.setBackground(connectionBackground);
        addView(connection, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        // Shared by the banner, car icon and status text; taps before the first show() are
        // ignored.
        OnClickListener showDetails = v -> {
            if (controller != null) details("Телематика", diagnostics());
        };
        connection.setOnClickListener(showDetails);
        vehicle = new ImageView(context);
        vehicle.setPadding(dp(11), dp(11), dp(11), dp(11));
        vehicle.setOnClickListener(showDetails);
        connection.addView(vehicle, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        status = text(14, 0xff9ccab9);
        status.setId(R.id.telematics_demo);
        status.setGravity(Gravity.CENTER);
        // status and wake take the same weighted slot. show() hides status exactly when it shows
        // wake, so one of the two fills that slot.
        status.setMaxLines(2); status.setOnClickListener(showDetails); connection.addView(status, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)); wake=new Button(context,null,0,R.style.QuietButton); wake.setId(R.id.wake_vehicle);wake.setAllCaps(false);wake.setText("Разбудить автомобиль");wake.setTextSize(14);wake.setPadding(dp(4),0,dp(4),0);connection.addView(wake,new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
        simSettings = new ImageButton(context); simSettings.setBackgroundColor(Color.TRANSPARENT);
        simSettings.setImageDrawable(new TelematicsIcon(TelematicsIcon.Kind.GEAR, false, 0xffc3cdcd));
        simSettings.setScaleType(ImageView.ScaleType.FIT_CENTER); simSettings.setPadding(dp(13),dp(13),dp(13),dp(13));
        simSettings.setId(R.id.vehicle_sim_settings); simSettings.setContentDescription("Номер SIM автомобиля"); connection.addView(simSettings,new LayoutParams(dp(48),LayoutParams.MATCH_PARENT));
        // wakeNotice stays hidden until show() finds an active scope that has no SMS wake text.
        wakeNotice=text(13,0xffafb8b9);wakeNotice.setGravity(Gravity.CENTER);wakeNotice.setText("Для этого автомобиля текст SMS-пробуждения пока не подготовлен");wakeNotice.setVisibility(GONE);addView(wakeNotice,params(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,4,0));energy=new LinearLayout(context);energy.setOrientation(HORIZONTAL);addView(energy,params(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,6,0));
        // energy() returns {percent, distance}. The battery card is added first, so it gets the
        // 8dp gap on its right.
        TextView[] energyTexts=energy(energy,"Батарея", TelematicsIcon.Kind.BATTERY,true);battery=energyTexts[0];electric=energyTexts[1];battery.setId(R.id.telematics_battery);electric.setId(R.id.telematics_electric_range);
        energyTexts=energy(energy,"Бензобак",TelematicsIcon.Kind.FUEL,false);fuel=energyTexts[0];range=energyTexts[1];fuel.setId(R.id.telematics_fuel);range.setId(R.id.telematics_fuel_range);
        // content gets height 0 with weight 1, so it takes whatever height the banner and metric
        // rows leave. The overlay is added to it after the grid, so it draws on top of the
        // buttons.
        temperatures=new LinearLayout(context);temperatures.setOrientation(HORIZONTAL);addView(temperatures,params(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,6,0));cabin=temperature(temperatures,"В салоне",TelematicsIcon.Kind.INSIDE,true);outside=temperature(temperatures,"Снаружи",TelematicsIcon.Kind.OUTSIDE,false);cabin.setId(R.id.telematics_cabin);outside.setId(R.id.telematics_outside);FrameLayout content=new FrameLayout(context);addView(content,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));grid=new LinearLayout(context);grid.setOrientation(VERTICAL);grid.setId(R.id.telematics_controls);content.addView(grid,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        // Two rows of three and two buttons. Each row has weight 1, so both rows split the grid
        // height equally.
        addControlRow(TelematicsState.Control.LOCKS,TelematicsState.Control.TRUNK,TelematicsState.Control.FIND);addControlRow(TelematicsState.Control.HEAT,TelematicsState.Control.COOL);
        // The overlay is clickable and focusable so taps stop at it instead of reaching the
        // buttons beneath. stage is a polite live region, so accessibility services announce each
        // change to the progress text.
        overlay=new LinearLayout(context);overlay.setId(R.id.telematics_overlay);overlay.setOrientation(VERTICAL);overlay.setGravity(Gravity.CENTER);overlay.setBackgroundColor(0x751b2224);overlay.setClickable(true);overlay.setFocusable(true);LinearLayout progress=new LinearLayout(context);progress.setOrientation(VERTICAL);progress.setGravity(Gravity.CENTER);progress.setPadding(dp(18),dp(14),dp(18),dp(14));GradientDrawable stageBackground=new GradientDrawable();stageBackground.setColor(0xff252e31);stageBackground.setCornerRadius(dp(16));progress.setBackground(stageBackground);overlay.addView(progress,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));ProgressBar spinner=new ProgressBar(context);spinner.setIndeterminateTintList(ColorStateList.valueOf(0xff9ccab9));spinner.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);progress.addView(spinner,new LayoutParams(dp(28),dp(28)));stage=text(15,0xfff3f5f5);stage.setId(R.id.telematics_stage);stage.setGravity(Gravity.CENTER);stage.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);progress.addView(stage,params(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,10,0));overlay.setVisibility(GONE);content.addView(overlay,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }
    private void addControlRow(TelematicsState.Control... controls) {
        LinearLayout row=new LinearLayout(getContext());LayoutParams rowParams=new LayoutParams(LayoutParams.MATCH_PARENT,0,1);rowParams.topMargin=dp(4);grid.addView(row,rowParams);rows.add(row);
        // Buttons share a row's width equally. Every button except the first gets an 8dp left gap,
        // and each is registered in buttons so show() refreshes it.
        for(TelematicsState.Control control:controls){LayoutParams params=new LayoutParams(0,LayoutParams.MATCH_PARENT,1);if(row.getChildCount()>0)params.leftMargin=dp(8);TelematicsButton button=new TelematicsButton(getContext(),control);row.addView(button,params);buttons.add(button);}
    }
    /**
     * Converts dp to whole pixels with rounding; at density 2.75, dp(12) = 33.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LayoutParams params(int width,int height,int top,int bottom){LayoutParams p=new LayoutParams(width,height);p.topMargin=dp(top);p.bottomMargin=dp(bottom);return p;}
    /**
     * Font padding is disabled so heights derived from getFontSpacing in metric and onMeasure
     * match the drawn text.
     */
    private TextView text(int size, int color) {
        TextView label = new TextView(getContext());
        label.setTextSize(size);
        label.setTextColor(color);
        label.setIncludeFontPadding(false);
        return label;
    }
    /**
     * setCompoundDrawables uses the drawable's bounds as given, so the bounds are set here to a
     * size-dp square.
     */
    private TelematicsIcon icon(TelematicsIcon.Kind kind,int size,int color){TelematicsIcon drawable=new TelematicsIcon(kind,false,color);drawable.setBounds(0,0,dp(size),dp(size));return drawable;}
    /**
     * Equal-weight column; when first is true, it gets an 8dp right margin as the gap to its
     * sibling.
     */
    private LinearLayout metricColumn(LinearLayout target,boolean first,int vertical){LinearLayout column=new LinearLayout(getContext());column.setOrientation(VERTICAL);column.setPadding(dp(10),dp(vertical),dp(10),dp(vertical));LayoutParams p=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);if(first)p.rightMargin=dp(8);target.addView(column,p);return column;}
    /**
     * Card layout is a label with an icon, then a number row holding a large bold percent and a
     * smaller range. All four pieces go into the parallel lists at the same index.
     */
    private TextView[] energy(LinearLayout target,String title,TelematicsIcon.Kind kind,boolean first){LinearLayout card=metricColumn(target,first,8);GradientDrawable background=new GradientDrawable();background.setColor(0xff20282b);background.setCornerRadius(dp(14));card.setBackground(background);cards.add(card);TextView label=text(14,0xffafb8b9);label.setLines(1);label.setText(title);label.setCompoundDrawables(icon(kind,18,0xffafb8b9),null,null,null);label.setCompoundDrawablePadding(dp(5));card.addView(label);LinearLayout row=new LinearLayout(getContext());row.setOrientation(VERTICAL);card.addView(row);numbers.add(row);TextView percent=text(28,0xfff3f5f5);percent.setLines(1);percent.setTypeface(null,Typeface.BOLD);row.addView(percent);percentages.add(percent);TextView distance=text(14,0xffafb8b9);distance.setLines(1);row.addView(distance);ranges.add(distance);return new TextView[]{percent,distance};}
    private TextView temperature(LinearLayout target,String title,TelematicsIcon.Kind kind,boolean first){LinearLayout column=metricColumn(target,first,0);TextView label=text(13,0xffafb8b9);label.setText(title);label.setLines(1);label.setCompoundDrawables(icon(kind,18,0xffafb8b9),null,null,null);label.setCompoundDrawablePadding(dp(5));column.addView(label);TextView value=text(20,0xfff3f5f5);value.setLines(1);column.addView(value);return value;}
    /**
     * canWake gates both the wake button and the SIM settings button; freePlus changes how fuel is
     * shown.
     */
    void show(TelematicsController controller, boolean freePlus, boolean canWake) {
        wakeAllowed=canWake;this.controller = controller;
        this.freePlus = freePlus; TelematicsState.Snapshot s = controller.snapshot;
        metric(battery, s.batteryPercent, "%", "Заряд батареи");
        // In compact mode the range shares a row with the percent and is given two lines, so the
        // unit moves to the second line.
        metric(electric, s.electricKm, compact ? "\nкм" : " км", "Электрический запас хода");
        metric(fuel, s.fuelPercent, "%", "Уровень топлива");
        metric(range, s.fuelKm, compact ? "\nкм" : " км", "Бензиновый запас хода");
        metric(cabin, s.cabinC, " °C", "Температура в салоне");
        metric(outside, s.outsideC, " °C", "Температура снаружи");
        for (TelematicsButton button : buttons) button.show(controller);
        status.setText(controller.connection());
        status.setTextColor(controller.error() ? 0xfff09b96 : 0xff9ccab9);
        // "offline" means the car is asleep: the sleeping icon is shown, the gear appears and, if
        // SMS wake text exists, the wake button replaces the status text. "online" tints the icon
        // green; any other value gives a grey awake icon. When not sleeping the gear is INVISIBLE
        // rather than GONE, so the status keeps the same width. Both action buttons are disabled
        // while overlay text is present.
        String overlayText = controller.overlayText();boolean visible=!overlayText.isEmpty();String availability=controller.reportedAvailability();boolean sleeping="offline".equals(availability),awake="online".equals(availability);vehicle.setImageDrawable(new TelematicsIcon(sleeping?TelematicsIcon.Kind.SLEEPING_CAR:TelematicsIcon.Kind.CAR,false,awake?0xff9ccab9:0xff939fa1));vehicle.setScaleType(ImageView.ScaleType.FIT_CENTER);vehicle.setContentDescription(controller.connection()+". Подробнее");AuthSession activeScope=controller.scope();boolean smsReady=activeScope!=null&&activeScope.smsWakeText!=null;wakeNotice.setVisibility(activeScope!=null&&!smsReady?VISIBLE:GONE);status.setVisibility(sleeping&&smsReady?GONE:VISIBLE);wake.setVisibility(sleeping&&smsReady?VISIBLE:GONE);simSettings.setVisibility(sleeping?VISIBLE:INVISIBLE);wake.setEnabled(smsReady&&canWake&&!visible);simSettings.setEnabled(canWake&&!visible);
        // While the overlay covers the grid, its buttons are hidden from accessibility.
        grid.setImportantForAccessibility(visible?IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS:IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // The text is set only when it changes, so the live region is not re-announced on every
        // refresh. An open dialog whose captured scope no longer matches the controller's scope is
        // closed.
        if(!overlayText.contentEquals(stage.getText()))stage.setText(overlayText);overlay.setVisibility(visible?VISIBLE:GONE);if(details!=null&&panelScope!=null&&panelScope!=controller.scope())details.dismiss();
    }
    /**
     * Result is the optional feedback, a blank line, the general details, then a titled block for
     * each action; feedback "F" and details "D" give "F\n\nD\n\n<title>\n<action details>…".
     */
    private String diagnostics() {
        StringBuilder out = new StringBuilder(controller.details());
        String feedback = controller.feedback();
        if (!feedback.isEmpty()) out.insert(0, feedback + "\n\n");
        for (TelematicsState.Action action : TelematicsState.Action.values())
            out.append("\n\n").append(TelematicsState.title(action)).append("\n").append(controller.details(action));
        return out.toString();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, at density 2, a 900px-high spec (450dp) selects compact mode.
        boolean shouldCompact=MeasureSpec.getSize(heightMeasureSpec)<dp(500);
        // Restyling runs only when the mode flips. Compact puts the percent and the range side by
        // side with weights 1.2/0.8 for fuel and 1/1 for battery. Normal mode stacks them at full
        // width (-1 is MATCH_PARENT). Each compact number row is fixed to the taller of one
        // percent line and two range lines; normal mode uses -2, WRAP_CONTENT. show() is posted,
        // not called, so metric text is reformatted after this measure pass.
        if(shouldCompact!=compact){compact=shouldCompact;status.setTextSize(compact?12:14);for(int index=0;index<cards.size();index++){LinearLayout card=cards.get(index);card.setPadding(dp(10),dp(compact?6:8),dp(10),dp(compact?6:8));LinearLayout row=numbers.get(index);row.setOrientation(compact?HORIZONTAL:VERTICAL);row.setGravity(Gravity.CENTER_VERTICAL);TextView percent=percentages.get(index),distance=ranges.get(index);percent.setTextSize(compact?16:28);float percentWeight=percent==fuel?1.2f:1;percent.setLayoutParams(new LayoutParams(compact?0:-1,LayoutParams.WRAP_CONTENT,compact?percentWeight:0));LayoutParams rangeParams=new LayoutParams(compact?0:-1,LayoutParams.WRAP_CONTENT,compact?2-percentWeight:0);rangeParams.leftMargin=dp(compact?4:0);distance.setLayoutParams(rangeParams);distance.setTextSize(compact?12:14);distance.setLines(compact?2:1);distance.setGravity(compact?Gravity.END|Gravity.CENTER_VERTICAL:Gravity.START);row.getLayoutParams().height=compact?(int)Math.ceil(Math.max(percent.getPaint().getFontSpacing(),distance.getPaint().getFontSpacing()*2)):-2;}((LayoutParams)energy.getLayoutParams()).topMargin=dp(compact?4:6);((LayoutParams)temperatures.getLayoutParams()).topMargin=dp(compact?4:6);for(LinearLayout row:rows)((LayoutParams)row.getLayoutParams()).topMargin=dp(compact?2:4);post(()->{if(controller!=null)show(controller,freePlus,wakeAllowed);});}
        // Runs after the child params change so this pass already measures the new layout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * Fuel text comes from value.fuel(freePlus); all other metrics use value.number(unit). In
     * compact mode the four energy fields put "Нет данных" on two lines.
     */
    private void metric(TextView target, TelematicsState.Observation value, String unit, String label) {
        // Battery and fuel heights are computed at size 16 or 28 before an empty value shrinks the
        // text to 12, so the card height does not jump between data and no data. Temperatures are
        // fixed the same way at size 20, shrinking to 14 when empty.
        String text = target == fuel ? value.fuel(freePlus) : value.number(unit);boolean empty=text.equals("Нет данных");target.setText(compact&&empty&&(target==electric||target==range||target==battery||target==fuel)?"Нет\nданных":text);if(target==battery||target==fuel){target.setTextSize(compact?16:28);target.setHeight((int)Math.ceil(target.getPaint().getFontSpacing()*(compact?1.5:1)));target.setMaxLines(compact?2:1);target.setGravity(Gravity.CENTER_VERTICAL);if(empty)target.setTextSize(12);}if(target==cabin||target==outside){target.setTextSize(20);target.setHeight((int)Math.ceil(target.getPaint().getFontSpacing()));if(empty)target.setTextSize(14);}String correction = target == fuel && freePlus
                ? "\nИсходный уровень: " + value.fuel(false) + "\nРасчётная ёмкость бака Free+: 56 л\n"
                + "Остаток в литрах приблизительный." : "";
        // The description uses the elapsed time at refresh, while the click handler below
        // recomputes details when tapped, so the dialog shows the current age.
        target.setContentDescription(label + ". " + text + correction + ". "
                + value.details(controller.elapsed()));
        target.setOnClickListener(v -> details(label, value.details(controller.elapsed()) + correction));
    }
    /**
     * Any previous dialog is closed first, so at most one is open; the scope is captured for the
     * check in show().
     */
    private void details(String title,String message){if(details!=null)details.dismiss();panelScope=controller.scope();details=new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setPositiveButton("Закрыть",null).create();details.show();}

    /**
     * The dialog is closed whenever the view stops being visible. On becoming visible, a refresh
     * is posted, and isShown is checked again because visibility may change before the post runs.
     */
    @Override protected void onVisibilityChanged(View changedView,int visibility){super.onVisibilityChanged(changedView, visibility);if(visibility!=VISIBLE&&details!=null)details.dismiss();if(visibility==VISIBLE)post(()->{if(controller!=null&&isShown()){show(controller,freePlus,wakeAllowed);requestLayout();invalidate();}});}
    /**
     * The dialog is dismissed before the window goes away so it does not outlive the view.
     */
    @Override protected void onDetachedFromWindow(){if(details!=null)details.dismiss();super.onDetachedFromWindow();}
}
