/*
 * Robolectric tests measure and draw the app's custom views inside a plain Activity. They check
 * the aspect-ratio image view's size against its drawable and a named ancestor, how the scrim
 * layouts paint window insets, the scrolling text view's focus, and the grid manager's column
 * count for the RecyclerView's width.
 */
package com.galrivio.aldowaysri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make draw write real pixels into the bitmap, which the scrim test then reads
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppViewsTest {

    /**
     * JUnit builds a new test instance per method, so each test gets its own resumed Activity for
     * context and window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatioCappedByTheNamedAncestor() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keepAspectRatio, "3")
                .addAttribute(R.attr.parentId, "@+id/recycler")
                .addAttribute(R.attr.parentWidthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

        // The 200 by 100 bitmap is 2:1; with the width at most 300 the view takes 300, and the
        // height follows as 300 * 100 / 200 = 150.
        view.measure(spec, spec);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // An unspecified height still yields 150, so the height comes from the width, not from the
        // spec.
        view.measure(spec, unspecified);
        assertEquals(150, view.getMeasuredHeight());
        AspectRatioImageView byWidth = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.keepAspectRatio, "1").build());
        byWidth.setImageDrawable(view.getDrawable());
        // With keepAspectRatio 1, an unspecified width and a height of at most 300, the height
        // comes out as the bitmap's 100.
        byWidth.measure(unspecified, spec);
        assertEquals(100, byWidth.getMeasuredHeight());

        // No ancestor has the id: the walk ends at the window's root.
        activity.setContentView(view);
        // The width stays 300, so without a matching ancestor the ratio cap does not apply.
        view.measure(spec, spec);
        assertEquals(300, view.getMeasuredWidth());
        ((ViewGroup) view.getParent()).removeView(view);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        // The view sits two levels below the ancestor, so the lookup has to reach past the direct
        // parent.
        middle.addView(view);
        view.measure(spec, spec);
        // Half of the ancestor's 400 gives 200, and the 2:1 ratio gives 100; the ancestor is never
        // measured, so the 400 can only come from its layout params.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsDrawTheScrimOverTheInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // All three layouts share one attribute array, so the same attribute set styles each of
        // them.
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            layout.setBackgroundColor(Color.WHITE);
            layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            assertTrue(layout.willNotDraw());

            // Insets of 5 left, 10 top, 0 right and 20 bottom; the layout must report them as
            // consumed.
            assertTrue(layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(5, 10, 0, 20)).build()).isConsumed());
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));

            String name = layout.getClass().getSimpleName();
            // Rows 0 to 9, rows 180 to 199 and columns 0 to 4 fall under the scrim; the centre and
            // column 98 do not, since the right inset is 0.
            assertEquals(name, Color.RED, bitmap.getPixel(50, 5));
            assertEquals(name, Color.RED, bitmap.getPixel(50, 190));
            assertEquals(name, Color.RED, bitmap.getPixel(2, 100));
            assertEquals(name, Color.WHITE, bitmap.getPixel(50, 100));
            assertEquals(name, Color.WHITE, bitmap.getPixel(98, 100));
        }
    }

    @Test
    public void scrollingTextViewKeepsItsFocus() {
        ScrollingTextView view = new ScrollingTextView(activity);
        // Attaching the view gives it focus, and neither losing window focus nor clearFocus may
        // take that focus away.
        activity.setContentView(view);
        assertTrue(view.isFocused());
        view.onWindowFocusChanged(false);
        view.clearFocus();
        assertTrue(view.isFocused());
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-mdpi")
    public void columnGridLayoutManagerChoosesTheSpanCountForTheWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        // At mdpi, 800dp is 800 px, which matches the 800 by 600 given to the list.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(800, 600));
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        // Runs the work posted while the manager was attached, before the view is sized.
        shadowOf(Looper.getMainLooper()).idle();
        recyclerView.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 800, 600);
        // Fires the global layout callbacks directly, so any listener that recomputes the span
        // sees the 800 px width.
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();

        // The reference is 360 px for 2 columns, 180 each: 4 columns of 200 come closest.
        assertEquals(4, manager.getSpanCount());

        // Attached again, as on a tab switch, it adapts the requested 2 columns again.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        assertEquals(4, manager.getSpanCount());
    }
}
