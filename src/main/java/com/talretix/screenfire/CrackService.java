/*
 * Runs a full-screen overlay game from a service, drawing its views as system-level windows above
 * other apps. The start intent picks the mode. In mode 1, a transparent mask darkens while the
 * user holds a finger on it, driven by a 500 ms fade tick. In mode 2, a 500 ms sound check reads a
 * SoundMeter and, past a loudness threshold, vibrates, shows a fire animation and plays a sound,
 * then re-arms when the animation ends. The ticks, touch listeners and animation callback all run
 * on the main thread and share the mode, alpha, burn, isOn and isCracked fields; leaving through
 * the back button or the mode 1 idle timeout removes the windows and stops the service, and
 * onDestroy then opens the main activity.
 */
package com.talretix.screenfire;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class CrackService extends Service {
    private WindowManager windowManager;
    private ImageView imageViewCrack;
    ImageView imageViewBack;
    ImageView imageViewRepeat;
    View rule;
    /**
     * Mode 1 is the mask game and mode 2 the sound game; a start intent without a "mode" extra
     * selects 2.
     */
    private int game_mode = 1;

    /**
     * Mask opacity passed to ImageView.setAlpha, stepped by 20 in the fade tick and reset to 0 by
     * the restart button.
     */
    private int alpha = 0;
    private float alphaValue = 0;
    /**
     * False from the moment a sound triggers the fire until listening is re-armed, which is the
     * state the back-button and animation-finish paths test.
     */
    private boolean isOn;
    /**
     * Set once the fire window has been added and never cleared, so a removal guarded by it can
     * find the window already gone.
     */
    boolean isCracked;
    MediaPlayer mp;
    CustomAnimationDrawableNew fireAnimation;
    WindowManager.LayoutParams paramsRepeat;
    WindowManager.LayoutParams paramsBack;
    WindowManager.LayoutParams paramsDisplay;
    SoundMeter soundMeter;
    AnimationDrawable fire;
    TextView tv;
    boolean as,as2;
    ImageView imageViewMask;
    /**
     * Time of the latest finger-down on the mask; 0 before the first touch.
     */
    long pressTime;
    /**
     * True between finger-down and finger-up on the mask; the fade tick raises the alpha only
     * while it is true.
     */
    boolean burn;
    long mode1StartTime;
    /**
     * Set by the first touch on the mask and never cleared, which disables the 10-second idle
     * timeout for the rest of the session.
     */
    boolean isTapped;
    int startTimeSec;
    Handler handlerFade;
    Runnable fadeTask;
    Handler handlerSound;
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        imageViewCrack = new ImageView(this);
        imageViewBack = new ImageView(this);
        imageViewRepeat =new ImageView(this);
        imageViewCrack.setScaleType(ImageView.ScaleType.FIT_XY);
        imageViewCrack.setBackgroundResource(R.drawable.fire_1);
        imageViewRepeat.setImageResource(R.drawable.btn_restart_1);
        imageViewBack.setImageResource(R.drawable.btn_back_1);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The three windows share these settings: TYPE_SYSTEM_ERROR draws above other apps,
        // FLAG_NOT_FOCUSABLE leaves key input with the app beneath, FLAG_WATCH_OUTSIDE_TOUCH
        // reports touches outside the window as ACTION_OUTSIDE, and the transparent format lets
        // the screen show through empty pixels.
        paramsRepeat = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        paramsRepeat.gravity = Gravity.TOP|Gravity.RIGHT;


        paramsBack = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        paramsBack.gravity = Gravity.TOP|Gravity.RIGHT;

        paramsDisplay = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        paramsDisplay.gravity = Gravity.TOP|Gravity.RIGHT;


        // Inflated with no parent because the view becomes the root of its own overlay window; tv
        // is its instruction text.
        rule = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_game, null);
        tv = rule.findViewById(R.id.textView);


        // Copies the frames of the fire animation list into a drawable that calls back once the
        // summed frame durations have elapsed.
        fireAnimation = new FireAnimationFinisher((AnimationDrawable)
                getResources().getDrawable(R.drawable.fire));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Opens the activity registered for the "MainActivity" action with an "ads" extra of 2;
        // starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        Intent i = new Intent("MainActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("ads", 2);
        startActivity(i);

        // Ticks, sound checks and a fire animation still pending would otherwise run on after the
        // service ends and touch the removed windows.
        if (handlerFade != null) handlerFade.removeCallbacks(fadeTask);
        // fireAnimation always exists after onCreate, but its handler is only created on the first
        // start, so it stays null if the fire never played.
        if (fireAnimation.mAnimationHandler != null)
            fireAnimation.mAnimationHandler.removeCallbacksAndMessages(null);
        if (handlerSound != null) handlerSound.removeCallbacksAndMessages(null);
        Log.i("3201", "StopService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("3201", "Service");
        // A null intent leaves game_mode at its current value.
        if (intent != null)
            game_mode = intent.getIntExtra("mode", 2);
        if (game_mode == 2) {
            imageViewCrack.setBackgroundResource(R.drawable.fire);
            fire = (AnimationDrawable) imageViewCrack.getBackground();
        }
        if (game_mode == 2) {
            startTimeSec = (int) System.currentTimeMillis();
            // runTimer only queues the first sound check on the main looper, so the check runs
            // after this method returns, by which point soundMeter.start has already been called.
            soundMeter = new SoundMeter();
            runTimer();

            isOn = true;
            soundMeter.start();
        }
        windowManager.addView(rule, paramsDisplay);
        if (game_mode == 1){
            // Starts the 10-second idle clock that the fade tick checks.
            mode1StartTime = System.currentTimeMillis();
            timerInit();
            tv.setText(getString(R.string.touch));


            // Created at alpha 0 so it starts invisible while still receiving the touches that
            // drive the game.
            imageViewMask = new ImageView(this);
            imageViewMask.setImageResource(R.drawable.fire_mask);
            windowManager.addView(imageViewMask, paramsDisplay);
            imageViewMask.setScaleType(ImageView.ScaleType.FIT_XY);
            imageViewMask.setAlpha(alpha);
        }

        // Only mode 1 shows the restart button; the back button appears in both modes.
        if (game_mode == 1) windowManager.addView(imageViewRepeat, paramsRepeat);
        windowManager.addView(imageViewBack, paramsBack);

        try {
            if (game_mode == 1) imageViewMask.setOnTouchListener(new FireTouchListener());
            imageViewRepeat.setOnTouchListener(new RestartTouchListener());
            imageViewBack.setOnTouchListener(new BackButtonTouchListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    // With START_NOT_STICKY, the system does not recreate the service if it is killed.
    return START_NOT_STICKY;
    }
    private void timerInit(){
        // The handler binds to the calling thread's looper, the main thread here, so the fade tick
        // can update views directly; the first tick runs as soon as the main thread is free.
        handlerFade = new Handler(new NoOpHandlerCallback());
        fadeTask = new FadeTimerTask();
        handlerFade.post(fadeTask);
    }

    /**
     * Returning false lets messages fall through to the handler's own handling; posted Runnables
     * such as the fade tick never reach this callback.
     */
    class NoOpHandlerCallback implements Handler.Callback{
        @Override
        public boolean handleMessage(Message message) {
            return false;
        }
    }
    /**
     * Runs every 500 ms from the start of mode 1 until the service ends. More than 200 ms after
     * the press, each tick while held adds 20 to the alpha. For example, 15 ticks (about 7.5 s)
     * take the alpha from 0 to 300, where it wraps back to 0.
     */
    class FadeTimerTask implements Runnable{
        @Override
        public void run() {
            // Before any touch pressTime is 0, so the difference is huge, but burn is still false
            // at that point.
            long difference = System.currentTimeMillis() - pressTime;
            if (game_mode == 1){
                // A press counts only once it has been held past 200 ms, so a 150 ms tap that ends
                // before the next tick never raises the alpha.
                if (difference > 200) {
                    if (burn == true) {
                        alphaValue = alphaValue + 0.1F;
                        alpha = alpha + 20;
                    }
                }
                // An alpha that reaches 300 is not applied; the mask keeps the last value shown
                // (280) until a later tick applies the reset value or the next step.
                if (alpha < 300){
                    imageViewMask.setAlpha(alpha);
                } else {
                    alpha = 0;
                }
            }
            // This check only runs in mode 1, since the task is only posted there; once the mask
            // has been tapped, the timeout can no longer fire.
            if (System.currentTimeMillis() - mode1StartTime > 10000 && isTapped == false)
            {
                // WindowManager throws IllegalArgumentException when the view is not attached, and
                // that exception is ignored here.
                if (isCracked == true) {
                    try {
                        windowManager.removeView(imageViewCrack);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                rule.setVisibility(View.INVISIBLE);
                windowManager.removeView(rule);
                windowManager.removeView(imageViewBack);
                if (game_mode == 1) windowManager.removeView(imageViewRepeat);
                if (game_mode == 1) windowManager.removeView(imageViewMask);
                if (soundMeter != null)  soundMeter.stop();
                // The repost below still happens; onDestroy removes the pending tick.
                stopSelf();
            }
            handlerFade.postDelayed(this, 500);
        }
    }
    class FireTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // Records the press and hides the instruction text; setting isTapped here cancels
                // the idle timeout for good.
                case MotionEvent.ACTION_DOWN: {
                    imageViewMask.setAlpha(alpha);
                    pressTime = System.currentTimeMillis();
                    burn = true;
                    isTapped = true;
                    tv.setVisibility(View.INVISIBLE);
                }
                break;
                // Stops the darkening but leaves the mask at its current alpha; mp is only created
                // by the sound check, so in mode 1 it is null.
                case MotionEvent.ACTION_UP:
                    tv.setVisibility(View.VISIBLE);
                    burn = false;
                    if (mp != null) {
                        mp.stop();
                    }

                    break;
            }
            return false;
        }
    }

    class BackButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The Y coordinate is relative to the back button's window: a positive Y is handled as
            // the back button, a negative Y as the restart image, and a Y of exactly 0 as neither.
            if ((int) event.getY() > 0) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imageViewBack.setImageResource(R.drawable.btn_back_2);
                        break;
                    // Tears down the overlay windows in the same order as the idle timeout, then
                    // stops the service, after which onDestroy opens the main activity.
                    case MotionEvent.ACTION_UP:
                        if (isCracked == true) {
                            try {
                                windowManager.removeView(imageViewCrack);
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                        rule.setVisibility(View.INVISIBLE);
                        windowManager.removeView(rule);
                        windowManager.removeView(imageViewBack);
                        if (game_mode == 1) windowManager.removeView(imageViewRepeat);
                        if (game_mode == 1) windowManager.removeView(imageViewMask);
                        if (soundMeter != null) {
                            soundMeter.stop();
                        }
                        stopSelf();

                        imageViewBack.setImageResource(R.drawable.btn_back_1);
                        break;
                }
            }
            if ((int) event.getY() < 0) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imageViewRepeat.setImageResource(R.drawable.btn_restart_2);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Re-arms listening only after a sound has triggered the fire, which sets
                        // isOn to false. Mode 1 has no meter to re-arm.
                        if (isOn == false) {
                            startTimeSec = (int) System.currentTimeMillis();
                            rule.setVisibility(View.VISIBLE);
                            if (isCracked == true) windowManager.removeView(imageViewCrack);
                            isOn = true;
                            if (soundMeter != null) soundMeter.start();
                        }

                        imageViewRepeat.setImageResource(R.drawable.btn_restart_1);
                        break;
                }
            }
            return false;
        }
    }
    class RestartTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    imageViewRepeat.setImageResource(R.drawable.btn_restart_2);
                    break;

                case MotionEvent.ACTION_UP:
                    // Resets the mask to fully transparent; in mode 2 the button only swaps its
                    // pressed image.
                    if (game_mode == 1) {
                        alphaValue = 0;
                        alpha = 0;
                        imageViewMask.setAlpha(alpha);

                    }
                    imageViewRepeat.setImageResource(R.drawable.btn_restart_1);
                    break;
            }
            return false;
        }
    }

    class FireAnimationFinisher extends CustomAnimationDrawableNew {
        FireAnimationFinisher(AnimationDrawable aniDrawable) {
            super(aniDrawable);
        }

        @Override
        void onAnimationFinish() {
            fireAnimation.stop();
            if (game_mode == 2) {
                // Acts only when a sound triggered the fire: it swaps in a fresh fire background,
                // hides the text, removes the fire window and restarts the meter so the next loud
                // sound can trigger again.
                if (isOn == false) {
                    imageViewCrack.setBackgroundResource(R.drawable.fire_1);
                    imageViewCrack.setBackgroundResource(R.drawable.fire);
                    fire = (AnimationDrawable) imageViewCrack.getBackground();
                    startTimeSec = (int) System.currentTimeMillis();
                    tv.setVisibility(View.INVISIBLE);
                    if (isCracked) windowManager.removeView(imageViewCrack);
                    isOn = true;
                    soundMeter.start();

                }

            }

        }
    }
    /**
     * Holds a copy of a given animation's frames and reports when one full pass should have ended,
     * timed by a handler rather than by frame callbacks.
     */
    public abstract class CustomAnimationDrawableNew extends AnimationDrawable {

        AnimationDrawable allAnim;
        Handler mAnimationHandler;

        public CustomAnimationDrawableNew(AnimationDrawable aniDrawable) {
            // Copies each frame with its own duration; the source drawable itself is not started.
            for (int i = 0; i < aniDrawable.getNumberOfFrames(); i++) {
                this.addFrame(aniDrawable.getFrame(i), aniDrawable.getDuration(i));
            }
            allAnim = aniDrawable;
        }

        @Override
        public void start() {
            super.start();
            // Each start makes a new handler and posts the finish callback after one pass; for
            // example, 10 frames of 100 ms each give 1000 ms.
            mAnimationHandler = new Handler();
            mAnimationHandler.postDelayed(new FinishRunnable(), getFramesDuration());
        }

        public int getFramesDuration() {
            int iDuration = 0;
            for (int i = 0; i < this.getNumberOfFrames(); i++) {
                iDuration += this.getDuration(i);
            }
            return iDuration;
        }

        abstract void onAnimationFinish();

        class FinishRunnable implements Runnable {

            @Override
            public void run() {
                onAnimationFinish();
            }
        }

    }
    private void runTimer() {
        // Runs on the main looper, so each check can add and remove windows directly.
        handlerSound = new Handler();
        handlerSound.post(new SoundCheckTask(handlerSound));
    }

    // Checks the microphone level every 500 ms and shows the fire once it gets loud enough.
    class SoundCheckTask implements Runnable {

        final Handler h;

        SoundCheckTask(Handler h) {
            this.h = h;
        }

        @Override
        public void run() {
            if (game_mode == 2) {
                // Only a reading above 20000 triggers: 25000 fires the effect, while 20000 does
                // not.
                if (soundMeter.getAmplitude() > 20000) {
                    // Marks the trigger so the back button and the animation-finish callback know
                    // to re-arm, and stops the meter until then.
                    isOn = false;
                    soundMeter.stop();
                    ((Vibrator) getSystemService(Service.VIBRATOR_SERVICE))
                            .vibrate(300);
                    if (game_mode == 1) windowManager.removeView(imageViewRepeat);
                    // The back button is removed and added again after the fire window so that it
                    // is placed above the fire.
                    windowManager.removeView(imageViewBack);
                    rule.setVisibility(View.INVISIBLE);
                    windowManager.addView(imageViewCrack, paramsDisplay);
                    if (game_mode == 1) windowManager.addView(imageViewRepeat, paramsRepeat);
                    windowManager.addView(imageViewBack, paramsBack);
                    imageViewCrack.setVisibility(View.VISIBLE);
                    imageViewCrack.setBackgroundResource(R.drawable.fire);
                    if (game_mode == 2) {
                        // The finish-aware copy replaces the plain fire background, so the end of
                        // the animation can re-arm listening.
                        imageViewCrack.setBackgroundDrawable(fireAnimation);
                        if (fireAnimation != null) fireAnimation.start();
                    }
                    isCracked = true;
                    // A new player is created for each trigger, and CompletionReleaser releases it
                    // when the sound ends.
                    mp = MediaPlayer.create(
                            getBaseContext(),
                            R.raw.fire);
                    mp.setOnCompletionListener(new CompletionReleaser());

                    mp.start();

                }
            }
            // Keeps polling every 500 ms, whether or not this tick triggered, until the service
            // ends.
            h.postDelayed(this, 500);
        }

       /**
        * Frees the player as soon as playback completes.
        */
       class CompletionReleaser implements MediaPlayer.OnCompletionListener {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        }
    }

}
