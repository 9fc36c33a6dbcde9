/*
 * Checks under Robolectric that the launcher's generated R ids, layouts, dimensions, button
 * selector, animations and raw media resolve to what they name. Every test reads from the shared
 * application Resources. Three private helpers do the repeated work: assertView finds a child and
 * checks its class, colorOf reads a shape's fill colour, and assertAnimation with valueAt samples
 * an animation at its first and last frame. The tests share no mutable state, so they can run in
 * any order.
 */
package com.nortator.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * The Robolectric runner builds the application, so each test sees the merged resource table
     * of this package without a device.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    @Test
    public void everyIdResolvesToTheResourceItNames() throws Exception {
        // Walks every nested class of R and requires each field's id to map back to
        // package:type/name, which catches ids that collide or point at another resource.
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                assertEquals("com.nortator.launcher:" + type.getSimpleName() + "/" + field.getName(),
                        resources.getResourceName(field.getInt(null)));
                count++;
            }
        }
        // Pins the total number of generated fields, so adding or removing any resource fails here
        // until the count is updated. The next line requires that an id absent from the table
        // throws rather than returning a name.
        assertEquals(781, count);
        assertThrows(Resources.NotFoundException.class, () -> resources.getResourceName(0x7f010000));
    }

    @Test
    public void layoutsInflateWithTheirViews() {
        // The splash root must carry root_layout itself, and imgSlogan must have a drawable set,
        // not merely exist.
        View splash = LayoutInflater.from(context).inflate(R.layout.nortator_splash, null);
        assertEquals(R.id.root_layout, splash.getId());
        assertView(splash, R.id.video_view, VideoView.class);
        assertView(splash, R.id.imgLastFrame, ImageView.class);
        assertNotNull(((ImageView) splash.findViewById(R.id.imgSlogan)).getDrawable());

        // The privacy dialog is inflated under the dialogAct theme after checking that this theme
        // makes windows float. recycle returns the TypedArray to its pool.
        Context dialog = new ContextThemeWrapper(context, R.style.dialogAct);
        TypedArray window = dialog.obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating});
        assertTrue(window.getBoolean(0, false));
        window.recycle();
        View privacy = LayoutInflater.from(dialog).inflate(R.layout.privacy_dialog_layout, null);
        assertView(privacy, R.id.nortator_sdk_title, TextView.class);
        assertView(privacy, R.id.nortator_sdk_close, ImageView.class);
        assertView(privacy, R.id.privacy_scroll_view, ScrollView.class);
        // assertView returns the typed view, so later lookups search inside it and prove that the
        // three text views sit in this vertical column.
        LinearLayout text = assertView(privacy, R.id.privacy_linearlayout, LinearLayout.class);
        assertEquals(LinearLayout.VERTICAL, text.getOrientation());
        assertView(text, R.id.welcomeTextView, TextView.class);
        assertView(text, R.id.message, TextView.class);
        assertView(text, R.id.message_detailed, TextView.class);
        assertView(privacy, R.id.negtive, Button.class);
        assertView(privacy, R.id.positive, Button.class);

        View content = LayoutInflater.from(context).inflate(R.layout.privacy_content_layout, null);
        assertView(content, R.id.backButton, ImageView.class);
        assertView(content, R.id.webView, WebView.class);

        // The age layout must hold both a vertical and a horizontal set of the same three links,
        // each under its own container.
        View age = LayoutInflater.from(context).inflate(R.layout.privacy_dialog_suitable_age, null);
        LinearLayout guide = assertView(age, R.id.guide_layout, LinearLayout.class);
        assertEquals(LinearLayout.VERTICAL, guide.getOrientation());
        assertView(guide, R.id.children_guide, TextView.class);
        assertView(guide, R.id.userguide, TextView.class);
        assertView(guide, R.id.serviceagreement, TextView.class);
        LinearLayout horizontal = assertView(age, R.id.guide_layout_horizontal, LinearLayout.class);
        assertEquals(LinearLayout.HORIZONTAL, horizontal.getOrientation());
        View children = assertView(horizontal, R.id.children_guide_layout_horizontal, LinearLayout.class);
        assertView(children, R.id.children_guide_horizontal, TextView.class);
        assertView(horizontal, R.id.userguide_horizontal, TextView.class);
        assertView(horizontal, R.id.serviceagreement_horizontal, TextView.class);
    }

    @Test
    public void dimensScaleFromTheDesignWidth() throws Exception {
        // base_dpi must equal 360dp in pixels, and each qb_px_n must be n/720 of it. With density
        // 1, base is 360 and qb_px_100 is 50 px. getField throws if any of the 721 names from
        // qb_px_0 to qb_px_720 is missing.
        float base = resources.getDimension(R.dimen.base_dpi);
        assertEquals(360 * resources.getDisplayMetrics().density, base, 0.001f);
        for (int n = 0; n <= 720; n++) {
            int id = R.dimen.class.getField("qb_px_" + n).getInt(null);
            assertEquals("qb_px_" + n, base * n / 720, resources.getDimension(id), 0.001f);
        }
        TypedValue value = new TypedValue();
        // Dimensions named permission_<unit>_<value> are checked against their own name. For
        // example, permission_sp_14 must hold 14 in sp. Any unit text other than sp is expected as
        // dp.
        for (Field field : R.dimen.class.getFields()) {
            String[] name = field.getName().split("_");
            if (name[0].equals("permission")) {
                resources.getValue(field.getInt(null), value, true);
                int unit = name[1].equals("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP;
                assertEquals(field.getName(), unit, value.getComplexUnit());
                assertEquals(field.getName(), Float.parseFloat(name[2]), TypedValue.complexToFloat(value.data), 0f);
            }
        }
    }

    @Test
    public void selectorShowsThePressedShapeOnlyWhenPressed() {
        // The selector is compared with the standalone shapes. For state_pressed it must pick the
        // pressed shape, and with only state_enabled it must fall back to the normal shape. The
        // two colours must differ, or the check could not tell the states apart.
        Drawable selector = resources.getDrawable(R.drawable.privacy_button_selector, null);
        int pressed = colorOf(resources.getDrawable(R.drawable.privacy_shape_pressed, null));
        int normal = colorOf(resources.getDrawable(R.drawable.privacy_shape_normal, null));
        assertTrue(pressed != normal);
        selector.setState(new int[] {android.R.attr.state_pressed});
        assertEquals(pressed, colorOf(selector.getCurrent()));
        selector.setState(new int[] {android.R.attr.state_enabled});
        assertEquals(normal, colorOf(selector.getCurrent()));
    }

    @Test
    public void animationsFadeAndSlide() {
        assertAnimation(R.anim.privacy_fade_in, AlphaAnimation.class, 0f, 1f);
        assertAnimation(R.anim.privacy_fade_out, AlphaAnimation.class, 1f, 0f);
        assertAnimation(R.anim.solgan_fade_in, AlphaAnimation.class, 0f, 1f);
        // from the parent's bottom edge (100%p of a 200 high parent) up into place, and back down
        assertAnimation(R.anim.privacy_anim_in, TranslateAnimation.class, 200f, 0f);
        assertAnimation(R.anim.privacy_anim_out, TranslateAnimation.class, 0f, 200f);
    }

    @Test
    public void splashVideoAndLogosOpen() throws Exception {
        // An MP4 file starts with a box whose type, in bytes 4 to 7, is ftyp, so reading those
        // shows the raw entry opens as that container.
        try (InputStream video = resources.openRawResource(R.raw.nortator_splash_1920_864)) {
            byte[] head = new byte[8];
            assertEquals(8, video.read(head));
            assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
        }
        // Both logos must decode to bitmaps, not to XML or vector drawables.
        assertTrue(resources.getDrawable(R.mipmap.nortator_logo_portrait, null) instanceof BitmapDrawable);
        assertTrue(resources.getDrawable(R.mipmap.nortator_logo_landscape, null) instanceof BitmapDrawable);
    }

    /**
     * Fails with the class's simple name and the numeric id when the view is absent (null is no
     * instance) or of another type. Otherwise it returns the view cast, so callers can search
     * within it.
     */
    private static <T extends View> T assertView(View root, int id, Class<T> kind) {
        View view = root.findViewById(id);
        assertTrue(kind.getSimpleName() + " " + id, kind.isInstance(view));
        return kind.cast(view);
    }

    private static int colorOf(Drawable shape) {
        // Throws ClassCastException unless the drawable is a GradientDrawable. The fill is read as
        // the default colour of its ColorStateList.
        return ((GradientDrawable) shape).getColor().getDefaultColor();
    }

    /** Checks the kind of the animation and its alpha, or its vertical offset, at its start and its end. */
    private void assertAnimation(int id, Class<? extends Animation> kind, float start, float end) {
        Animation animation = AnimationUtils.loadAnimation(context, id);
        assertTrue(kind.isInstance(animation));
        // Sets a 100 by 100 view inside a 100 by 200 parent, which fixes what percentage offsets
        // resolve to. With the start time at 0, sampling at 0 and at the duration gives the first
        // and last frame.
        animation.initialize(100, 100, 100, 200);
        animation.setStartTime(0);
        assertEquals(start, valueAt(animation, 0), 0.001f);
        assertEquals(end, valueAt(animation, animation.getDuration()), 0.001f);
    }

    /**
     * Returns the alpha for alpha animations. Otherwise it returns the vertical translation from
     * the transformation matrix, so a translate by 100%p of the 200-high parent reads 200.
     */
    private static float valueAt(Animation animation, long time) {
        Transformation transformation = new Transformation();
        animation.getTransformation(time, transformation);
        if (animation instanceof AlphaAnimation) {
            return transformation.getAlpha();
        }
        float[] matrix = new float[9];
        transformation.getMatrix().getValues(matrix);
        return matrix[Matrix.MTRANS_Y];
    }
}
