/*
 * Robolectric tests run CrackService in its two modes. Each test starts it with a "mode" extra,
 * advances the paused main looper's clock, sends touches to its overlay views and checks the views
 * held by its window manager. Every microphone read is filled with the field level, so a test sets
 * level to choose how loud the service hears. start must run before windows, touches or the
 * service fields are used.
 */
package com.talretix.screenfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CrackServiceTest {
    /**
     * Read on every microphone read, so changing it between idle calls changes what the service
     * hears; it is 0 until a test sets it.
     */
    private short level;
    private ServiceController<CrackService> controller;
    private CrackService service;

    @Before
    public void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The whole requested range is filled and its full size is reported, so each read
                // returns size samples that all equal level.
                Arrays.fill(data, offset, offset + size, level);
                return size;
            }
        });
        // Any media source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void start(int mode) {
        controller = Robolectric.buildService(CrackService.class,
                new Intent().putExtra("mode", mode)).create().startCommand(0, 1);
        service = controller.get();
        idle(0);
    }

    private List<View> windows() {
        // Only views currently added through the service's window manager are listed; removed
        // views drop out.
        Object windowManager = service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private static void touch(View view, int action) {
        touch(view, action, 10);
    }

    private static void touch(View view, int action, float y) {
        // Arguments are down time, event time, action, x, y and meta state; x is fixed at 10, and
        // a negative y lands above the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void mode1FadesTheMaskInWhileHeld() {
        // Thirty days is 2,592,000,000 ms, more than Integer.MAX_VALUE of 2,147,483,647, so any
        // time held in an int would overflow.
        idle(Duration.ofDays(30).toMillis()); // past an int's range of milliseconds, as real clocks are
        start(1);
        assertEquals(service.getString(R.string.touch), service.tv.getText().toString());
        assertTrue(windows().containsAll(List.of(service.rule, service.imageViewMask,
                service.imageViewRepeat, service.imageViewBack)));
        assertEquals(0, service.imageViewMask.getImageAlpha());
        assertNotNull(service.imageViewBack.getDrawable());

        idle(400);
        touch(service.imageViewMask, MotionEvent.ACTION_DOWN);
        assertEquals(View.INVISIBLE, service.tv.getVisibility());
        // After the press the alpha is still 0 at 100 ms, reaches 20 at 600 ms and 60 at 1600 ms.
        idle(100);
        assertEquals(0, service.imageViewMask.getImageAlpha());
        idle(500);
        assertEquals(20, service.imageViewMask.getImageAlpha());
        idle(1000);
        assertEquals(60, service.imageViewMask.getImageAlpha());

        touch(service.imageViewMask, MotionEvent.ACTION_UP);
        // Releasing shows the text again and holds the alpha at 60 for the next 2 s.
        assertEquals(View.VISIBLE, service.tv.getVisibility());
        idle(2000);
        assertEquals(60, service.imageViewMask.getImageAlpha());

        touch(service.imageViewRepeat, MotionEvent.ACTION_DOWN);
        touch(service.imageViewRepeat, MotionEvent.ACTION_UP);
        // A tap on the repeat view resets the mask to fully transparent.
        assertEquals(0, service.imageViewMask.getImageAlpha());
    }

    @Test
    public void mode1EndsAfterTenSecondsWithoutATap() {
        start(1);
        idle(10500);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroy the first service before the second start builds a new controller.
        controller.destroy();

        start(1);
        idle(9000);
        touch(service.imageViewMask, MotionEvent.ACTION_DOWN);
        // The press at 9 s keeps the service running at 14 s, past ten seconds from the start.
        idle(5000);
        assertTrue(windows().containsAll(List.of(service.imageViewMask, service.imageViewBack)));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /**
     * A tap on the back view must remove all windows, stop the service and open the activity with
     * the "MainActivity" action and an "ads" extra of 2. A next scheduled time of Duration.ZERO
     * means the looper has nothing queued.
     */
    private void assertBackStopsAndReopens() {
        touch(service.imageViewBack, MotionEvent.ACTION_DOWN);
        touch(service.imageViewBack, MotionEvent.ACTION_UP);
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity();
        assertEquals("MainActivity", reopen.getAction());
        assertEquals(2, reopen.getIntExtra("ads", 0));
        idle(11000); // nothing left running touches the removed windows
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backEndsMode1() {
        start(1);
        // This press and release outside the view run first, so the helper's tap inside it must
        // still stop the service.
        touch(service.imageViewBack, MotionEvent.ACTION_DOWN, -10); // above it: restart
        touch(service.imageViewBack, MotionEvent.ACTION_UP, -10);
        assertBackStopsAndReopens();
    }

    @Test
    public void mode2ShowsFireOnALoudSoundAndListensAgain() {
        start(2);
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        level = 15000;
        // A level of 15000 for a second leaves two windows and no vibration.
        idle(1000);
        assertEquals(2, windows().size());
        assertFalse(shadowOf(vibrator).isVibrating());

        level = 25000;
        // At 25000 the service vibrates for 300 ms, adds a third window and plays R.raw.fire.
        idle(500);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        assertEquals(3, windows().size());
        assertEquals(R.raw.fire, shadowOf(service.mp).getSourceResId());
        assertTrue(service.mp.isPlaying());

        level = 0;
        // Two quiet seconds, longer than the 1000 ms media duration, remove the fire window; a
        // loud level then brings it back.
        idle(2000);
        assertEquals(2, windows().size());
        level = 25000;
        idle(500);
        assertEquals(3, windows().size());

        assertBackStopsAndReopens();
    }
}
