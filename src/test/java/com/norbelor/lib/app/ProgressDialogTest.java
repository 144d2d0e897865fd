/*
 * Tests ProgressDialog, a dialog without a title bar whose content is a ProgressBar drawn by a
 * BallWaveDrawable, placed beside an optional message. It also tests the BallWaveDrawable itself.
 * The drawable's output is checked through Robolectric's canvas shadow, which records every circle
 * drawn: once before start, once while it runs on the main looper's clock, and once after stop.
 */
package com.norbelor.lib.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbelor.lib.graphics.drawable.BallWaveDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

    @Test
    public void showsTheBallsAndTheMessageInOneRowWithoutATitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // newInstance returns a plain Dialog, so the cast is needed to reach getMessageView and
        // getProgressView.
        ProgressDialog dialog = (ProgressDialog) ProgressDialog.newInstance(activity, "Loading");
        dialog.show();

        assertTrue(dialog.isShowing());
        assertFalse(dialog.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
        TextView message = dialog.getMessageView();
        assertEquals("Loading", message.getText().toString());
        ProgressBar progress = dialog.getProgressView();
        assertTrue(progress.getIndeterminateDrawable() instanceof BallWaveDrawable);
        // A shared parent shows that the bar and the message sit in the same layout row.
        assertSame(progress.getParent(), message.getParent());

        // Without a message argument there is no message view, but the progress view is still
        // created.
        Dialog bare = ProgressDialog.newInstance(activity);
        bare.show();
        assertNull(((ProgressDialog) bare).getMessageView());
        assertTrue(((ProgressDialog) bare).getProgressView() instanceof ProgressBar);
    }

    @Test
    public void ballWaveDrawableSizesAnimatesAndDraws() {
        int red = 0xfff05a5a;
        BallWaveDrawable drawable = new BallWaveDrawable(4, 6, 0, 6, red, 0xff4caf50, 0xfffeac20, 0xff4a90e2);
        // The intrinsic size is worked out from the constructor's size arguments; these are the
        // values the four given numbers yield.
        assertEquals(50, drawable.getIntrinsicWidth());
        assertEquals(20, drawable.getIntrinsicHeight());

        // The bitmap matches the intrinsic size, so drawn positions can be compared against it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888));
        // Four colours were passed and four circles are drawn, one per colour.
        drawable.draw(canvas);
        // The balls rest at the middle before the animation starts
        assertEquals(4, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(18f, shadowOf(canvas).getDrawnCircle(1).centerX, 0f);
        // The vertical centre 10 is half the intrinsic height of 20.
        assertEquals(10f, shadowOf(canvas).getDrawnCircle(0).centerY, 0f);

        drawable.start();
        assertTrue(drawable.isRunning());
        // Advancing the looper clock by 300 ms lets animation frames run, so the first ball has
        // moved away from the middle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        canvas = new Canvas(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas);
        assertNotEquals(10f, shadowOf(canvas).getDrawnCircle(0).centerY, 0f);

        drawable.stop();
        assertFalse(drawable.isRunning());
        // Ended at its low point, a ball stays inside the drawable's height
        canvas = new Canvas(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888));
        drawable.draw(canvas);
        // The test adds 4, the first constructor argument, to the centre and requires the sum to
        // stay within the height of 20.
        assertTrue(shadowOf(canvas).getDrawnCircle(0).centerY + 4 <= 20);
    }
}
