/*
 * Robolectric tests of the app's custom views and its Glide module. openScreen builds the
 * Audio498380 screen with a fresh Phone settled, so the title and list are checked as the layout
 * inflates them. The image and scrim tests build views directly from attribute sets, then measure,
 * lay out and draw them by hand to check sizes and pixels. The last test parses the manifest for
 * Glide modules and records the decode format the module sets on a builder.
 */
package com.mivorio.dev603083.app934728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The widgets in the screens and as a small library, and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Activity openScreen() throws Exception {
        Phone phone = new Phone();
        Activity activity = Robolectric.buildActivity(Audio498380.class).setup().get();
        phone.settle();
        return activity;
    }

    @Test
    public void trackTitleKeepsItsMarqueeWithoutFocus() throws Exception {
        Activity activity = openScreen();
        TextView title = activity.findViewById(R.id.track_title);
        assertTrue(title instanceof ScrollingTextView);
        title.setText("A track title far too long to fit on one line of the controls, so it scrolls");
        // The title never holds focus, yet it scrolls once the window shows.
        assertFalse(title.hasFocus());
        // Marks the window visible, since the scroll should start once the window shows.
        title.getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        // An exact width of 60 px is far narrower than the text, so the single line has to scroll.
        title.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        title.layout(0, 0, 60, title.getMeasuredHeight());
        title.draw(new Canvas(Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888)));
        // TextView creates its private mMarquee when scrolling starts, so a non-null value shows
        // the marquee began.
        Object marquee = ReflectionHelpers.getField(title, "mMarquee");
        assertNotNull(marquee);
        // A dialog taking the window's focus does not stop it either.
        title.onWindowFocusChanged(false);
        assertFalse((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isStopped"));
    }

    @Test
    public void listDropsItsAdapterWhenDetached() throws Exception {
        Activity activity = openScreen();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void imageMeasuresByItsRatiosOfTheReferenceView() throws Exception {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.music_controls);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "fitWidth|fitHeight")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .addAttribute(R.attr.referenceView, "@id/music_controls")
                .build();
        AspectRatioImageView image = new AspectRatioImageView(context, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 25);
        image.setImageDrawable(drawable);
        reference.addView(image);
        // An exact spec of 1000 px is looser than the reference view's limits, so the ratios
        // decide the size.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        image.measure(spec, spec);
        // Limits 400 * 0.5 by 400 * 0.25: the 100x25 drawable scales by 2.
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(50, image.getMeasuredHeight());

        // In a window with no ancestor of that id, the search ends at the window's root and the
        // spec's limits stay: 100x25 scales by 10.
        reference.removeView(image);
        ((ViewGroup) openScreen().findViewById(android.R.id.content)).addView(image);
        image.measure(spec, spec);
        assertEquals(1000, image.getMeasuredWidth());
        assertEquals(250, image.getMeasuredHeight());
    }

    @Test
    public void scrimLayoutsDrawOverTheInsetsAndReportThem() {
        // An opaque blue scrim, so painted pixels compare equal to Color.BLUE.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000ff").build();
        List<Rect> reported = new ArrayList<>();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
        frame.setOnInsetsCallback(reported::add);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
        linear.setOnInsetsCallback(reported::add);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(context, attrs);
        relative.setOnInsetsCallback(reported::add);
        // System insets of 24 px at the top and 48 px at the bottom.
        WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build();
        for (ViewGroup layout : new ViewGroup[] {frame, linear, relative}) {
            // Each layout consumes the insets instead of passing them on to its children.
            assertTrue(layout.dispatchApplyWindowInsets(insets).isConsumed());
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Row 10 lies in the top 24 px and row 180 in the bottom 48 px (rows 152 to 199), so
            // both are blue; row 100 in the middle stays transparent.
            assertEquals(Color.BLUE, bitmap.getPixel(50, 10));
            assertEquals(0, bitmap.getPixel(50, 100));
            assertEquals(Color.BLUE, bitmap.getPixel(50, 180));
        }
        // Each layout reports once; the last report, from the relative layout, equals the system
        // insets as a Rect.
        assertEquals(3, reported.size());
        assertEquals(new Rect(0, 24, 0, 48), reported.get(2));
    }

    @Test
    public void manifestRegistersGlideModuleThatDecodesArgb8888() {
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        DecodeFormat[] format = new DecodeFormat[1];
        // The subclass records the format the module sets while keeping the builder's normal
        // behaviour.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        };
        modules.get(0).applyOptions(context, builder);
        // DecodeFormat is an enum, so an identity check is enough.
        assertSame(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
