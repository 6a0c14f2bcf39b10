package com.calrozo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calrozo.stubserver.ContentServer;
import com.calrozo.ui.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the app as a user opens it (content stand-in up, the Application from the
 * manifest, the launcher activity through its launch intent), goes through the first-launch
 * onboarding and the store offer as a user would, prints the texts on screen and saves a PNG of
 * each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    /**
     * Runs once before the test, so the app's content requests get answers from the local server.
     */
    @BeforeClass
    public static void startContentServer() throws Exception {
        ContentServer.start();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test follows whichever activity is the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        settle();
        // The three onboarding scenes, each left with Next as a user does.
        for (int scene = 1; scene <= 3; scene++) {
            show(activity, "onboarding-" + scene);
            activity.findViewById(com.calrozo.onboardinglibrary.R.id.button_next).performClick();
            settle();
        }
        // Robolectric runs no frame clock for view animations, so the cover's slide that the last
        // Next starts is run to its end here as the frames would; its end completes the onboarding.
        Animation slide = ((ViewFlipper) activity.findViewById(
                com.calrozo.onboardinglibrary.R.id.onboarding_cover_view_flipper)).getInAnimation();
        slide.getTransformation(SystemClock.uptimeMillis(), new Transformation());
        // A time of start plus duration reaches the animation's end, which calls its end listener.
        slide.getTransformation(SystemClock.uptimeMillis() + slide.getDuration(), new Transformation());
        settle();
        show(activity, "store-offer");
        activity.findViewById(R.id.storeOnboardingToolbarClose).performClick();
        settle();
        show(activity, "main");

        // Searching inside the fragment container keeps pad ids from other views out.
        View pads = activity.findViewById(R.id.main_activity_fragment_container);
        int padNames = 0;
        for (int id : new int[]{R.id.llButton0, R.id.llButton1, R.id.llButton2, R.id.llButton3, R.id.llButton4,
                R.id.llButton5, R.id.llButton6, R.id.llButton7, R.id.llButton8, R.id.llButton9, R.id.llButton10, R.id.llButton11}) {
            TextView name = pads.findViewById(id).findViewById(R.id.tvPad);
            if (name.isShown() && name.getText().length() > 0) {
                padNames++;
            }
        }
        // All twelve pads carry a name once the preset has loaded.
        assertEquals(12, padNames);
    }

    private static void settle() throws InterruptedException {
        // Background loads post their results to the main looper; run it until they have come in.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== screen: " + name + " ==");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // The decor view must be laid out; createBitmap throws on zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must exist, or the stream cannot be opened.
        File png = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (" + png.getPath() + ")");
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
