/*
 * Draws a circular button whose fill, outline and progress arc are painted in onDraw, with a
 * centered title and an optional stage line laid out as child text views. show copies a
 * GraphiteState into the labels and drawing flags, then requests layout and a redraw. onMeasure
 * sizes the text and the label width from the circle diameter and the current title. While
 * waiting, onDraw schedules itself again to spin a fixed-length arc.
 */
package ru.dorlenix.check;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Circular primary action button with a title and an optional stage line. */
public final class CircleActionView extends FrameLayout {
    /**
     * labels stacks the title above the stage and is the only child of the frame.
     */
    private final TextView title; private final TextView stage; private final LinearLayout labels;
    private final android.graphics.Paint paint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * A fraction below zero means no determinate arc is drawn; show overwrites it with the state's
     * value.
     */
    private boolean waiting, connected, error; private float fraction=-1;
    /**
     * setWillNotDraw(false) is needed because a FrameLayout otherwise skips onDraw, and the circle
     * would never appear. The label column and its children are hidden from accessibility, so the
     * view's own content description is read once instead of the text views.
     */
    public CircleActionView(Context context, android.util.AttributeSet attrs){super(context,attrs);setWillNotDraw(false);labels=new LinearLayout(context);labels.setOrientation(LinearLayout.VERTICAL);labels.setGravity(Gravity.CENTER);title=new TextView(context);title.setGravity(Gravity.CENTER);title.setTextColor(0xFFF3F5F5);title.setTextSize(26);title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);stage=new TextView(context);stage.setGravity(Gravity.CENTER);stage.setTextColor(0xFFAFB8B9);stage.setTextSize(16);labels.addView(title,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));LinearLayout.LayoutParams s=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);s.topMargin=dp(12);labels.addView(stage,s);addView(labels,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER));labels.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);}
    /**
     * Converts density-independent units to pixels, rounded to the nearest integer; for example,
     * 12 at density 2.0 gives 24.
     */
    private int dp(float n){return Math.round(n*getResources().getDisplayMetrics().density);}
    /**
     * Layout is requested as well as a redraw because the measured label width depends on the
     * title's longest word. The content description is the title, with line breaks turned to
     * spaces, followed by ". " and the stage when the stage is not empty. The delegate makes
     * accessibility services announce the view as a button.
     */
    void show(GraphiteState state){ title.setText(state.title); stage.setText(state.stage); stage.setVisibility(state.stage.isEmpty()?GONE:VISIBLE); waiting=state.waiting; fraction=state.fraction; connected=state.connected; error=state.error; setEnabled(state.enabled); setContentDescription(state.title.replace('\n',' ')+(state.stage.isEmpty()?"":". "+state.stage)); setAccessibilityDelegate(new AccessibilityDelegate(){@Override public void onInitializeAccessibilityNodeInfo(View v,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(v,info);info.setClassName(android.widget.Button.class.getName());}}); requestLayout(); invalidate();}
    // Smaller text on small circles; label width grows to fit the longest title word.
    @Override protected void onMeasure(int widthSpec, int heightSpec){int w=MeasureSpec.getSize(widthSpec),h=MeasureSpec.getSize(heightSpec),d=Math.min(w,h)-dp(12);int max=Math.min(w-dp(32),Math.max(dp(120),Math.round(d*.84f)));title.setTextSize(d<dp(250)?22:26);stage.setTextSize(d<dp(250)?14:16);float word=0;for(String x:title.getText().toString().split("\\s+"))word=Math.max(word,title.getPaint().measureText(x));max=Math.min(w-dp(24),Math.max(max,(int)Math.ceil(word)+dp(8)));labels.getLayoutParams().width=Math.max(1,max);super.onMeasure(widthSpec,heightSpec);}
    /**
     * The radius is half the shorter side minus 6 dp, and never below zero. For the arc color,
     * error wins over connected. When waiting, the start angle turns once every 1800 ms from the
     * top: at 450 ms it is 450*360/1800-90 = 0 degrees, with a 72 degree sweep. Otherwise the arc
     * starts at -90, the top, and sweeps fraction*360, or a full ring when only connected is set.
     * The 32 ms repost happens only while waiting and visible, which ends the animation loop
     * otherwise.
     */
    @Override protected void onDraw(android.graphics.Canvas canvas){super.onDraw(canvas);float r=Math.max(0,Math.min(getWidth(),getHeight())/2f-dp(6)),cx=getWidth()/2f,cy=getHeight()/2f;paint.setStyle(android.graphics.Paint.Style.FILL);paint.setColor(isPressed()?0xFF2B373A:0xFF20282B);canvas.drawCircle(cx,cy,r,paint);paint.setStyle(android.graphics.Paint.Style.STROKE);paint.setStrokeWidth(dp(3));paint.setColor(0xFF3D484C);canvas.drawCircle(cx,cy,r,paint);if(waiting||fraction>=0||connected){paint.setColor(error?0xFFF09B96:connected?0xFF9CCAB9:0xFFAFB8B9);paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);float p=waiting?SystemClock.uptimeMillis()%1800*360f/1800-90:-90;canvas.drawArc(cx-r,cy-r,cx+r,cy+r,p,waiting?72:fraction>=0?fraction*360:360,false,paint);}if(waiting&&isShown()&&getWindowVisibility()==VISIBLE)postInvalidateDelayed(32);}
    /**
     * Redraws on pressed-state changes, so the fill switches between its pressed and normal
     * colors.
     */
    @Override protected void drawableStateChanged(){super.drawableStateChanged();invalidate();}
}
