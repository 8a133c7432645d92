/*
 * Checks the wiring around the screens rather than playback. It reads FlurryAgent's recorded
 * session properties, events and event parameters (two parallel lists read at the same index)
 * after a screen starts. It also follows AdManager's holder through resume and reset, the custom
 * views' XML attributes and fade animation, and the Glide module declared in the manifest. Screens
 * start through Host.launch, so their services are bound and served as on a device.
 */
package com.mivorio.dev473014.app741298;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Ads and analytics on a screen start, the custom views, the Glide setup. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /**
     * Counts page_view events whose parameters name an Audio activity in this package; each
     * event's parameters sit at the same index as the event.
     */
    private static int pageViews() {
        int count = 0;
        List<String> events = FlurryAgent.getEvents();
        for (int i = 0; i < events.size(); i++) {
            Map<String, String> p = FlurryAgent.getEventParameters().get(i);
            if (events.get(i).equals("page_view") && "Audio".equals(p.get("activity_type"))
                    && "com.mivorio.dev473014.app741298".equals(p.get("package_name"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void screenStartFillsAdHolderAndReportsAnalytics() throws Exception {
        // Checked before any screen starts, so these values must already be set once the
        // application is created.
        assertEquals("com.mivorio.dev473014.app741298", FlurryAgent.getSessionProperties().get("package_name"));
        // lastIndexOf finds the newest app_launch, whose parameters are then read at the same
        // index.
        int launch = FlurryAgent.getEvents().lastIndexOf("app_launch");
        assertEquals(Collections.singletonMap("package_name", "com.mivorio.dev473014.app741298"),
                FlurryAgent.getEventParameters().get(launch));
        // Counts taken before the launch, so the assertions below measure only this screen's
        // start.
        int sessions = FlurryAgent.getSessionStartCount();
        int views = pageViews();

        Audio260171 screen = new Host().launch(Audio260171.class);
        LinearLayout holder = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertSame(holder, AdManager.getHolder());
        assertEquals(0, holder.getChildCount());
        assertEquals(sessions + 1, FlurryAgent.getSessionStartCount());
        assertEquals(views + 1, pageViews());

        // resume keeps the holder; only reset clears it.
        AdManager.resume();
        assertSame(holder, AdManager.getHolder());
        AdManager.reset();
        assertNull(AdManager.getHolder());
    }

    /**
     * Reads a private field by reflection; only fields declared on SlidingPanel itself are
     * searched.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = SlidingPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void customViewsTakeAttributesAndAnimate() throws Exception {
        Audio260171 screen = new Host().launch(Audio260171.class);
        SlidingPanel panel = new SlidingPanel(screen,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "120").build());
        assertEquals(120, field(panel, "duration"));
        panel = (SlidingPanel) screen.findViewById(R.id.music_controls);
        Animation fade = (Animation) field(panel, "fadeAnimation");
        // The panel inflated from the layout uses a 300 ms fade.
        assertEquals(300, fade.getDuration());

        fade.setAnimationListener(panel.animationEndListener);
        View pause = screen.findViewById(R.id.pause);
        assertEquals(View.GONE, pause.getVisibility());
        // One simulated second covers the 300 ms fade started on both views. After it, pause holds
        // no animation and the panel is GONE through the end listener set above.
        pause.post(new AnimationStarter(pause, fade));
        panel.post(new AnimationStarter(panel, fade));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(pause.getAnimation());
        assertTrue(fade.hasEnded());
        assertEquals(View.GONE, panel.getVisibility());

        View info = LayoutInflater.from(screen).inflate(R.layout.audio_track_info, null);
        int accent = screen.getResources().getColor(R.color.colorAccent);
        // The layout's artist_line icon is tinted with the accent color in SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                ((TintableImageView) info.findViewById(R.id.artist_line)).getColorFilter());
        TintableImageView inline = new TintableImageView(screen,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), inline.getColorFilter());
    }

    @Test
    public void glideDecodesArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the Glide modules listed in manifest metadata; exactly one is
        // expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is private in GlideBuilder, so it is read by reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
