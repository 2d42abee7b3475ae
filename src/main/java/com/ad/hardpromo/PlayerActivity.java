/*
 * Plays a full-screen promo video taken from HardPromo.randomPromoObservable, then shows the
 * promo's interstitial image, and opens the promo's market URL when the video or the image is
 * touched. The VideoView's completion, prepared and error callbacks are pushed into subjects, and
 * those subjects drive the countdown text, the mute button, pause and resume handling, and the
 * switch to the interstitial. Lifecycle streams from RxActivity (onPaused, onResumed, onDestroyed,
 * onBack) start and end these subscriptions. Shared fields carry state between the chains:
 * mediaPlayer is set once the video is prepared, interstitialBitmap is loaded during setup and
 * shown after completion, and duration and seekPosition let a resume continue where a pause
 * stopped.
 */
package com.ad.hardpromo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ssd.utils.Logger;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class PlayerActivity extends RxActivity {
    private VideoView videoView;

    private TextView videoCounter;
    /**
     * Both values are in milliseconds: duration comes from the promo duration stream, and
     * seekPosition is the playback position saved on each pause.
     */
    private int duration;
    private int seekPosition;
    private Bitmap interstitialBitmap;

    /**
     * Stays null until the prepared callback fires, so both mute subscriptions ignore toggles made
     * before then.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Starts unmuted and holds the current state, so re-emitting getValue() after prepare applies
     * that state to the new player.
     */
    private BehaviorSubject<Boolean> mute = BehaviorSubject.create(false);

    /**
     * AsyncSubjects emit only their last value, and only once they complete. Each callback
     * therefore calls onNext followed by onCompleted, and late subscribers still receive that
     * value.
     */
    private AsyncSubject<MediaPlayer> onVideoPlayed = AsyncSubject.create();
    private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
    private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
    private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();

    private static final String TAG = "SSDLOG-PlayerActivity";

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        videoView = findViewById(R.id.video_view);
        videoCounter = findViewById(R.id.video_downcounter);

        Rx.viewClickAsObservable(this, R.id.close_cross_image)
                .takeUntil(onDestroyed)
                .subscribe(x -> finish());

        // Each click flips the stored mute state, and the two subscriptions below apply the new
        // state to the player and the button icon.
        Rx.viewClickAsObservable(this, R.id.sound_button)
                .takeUntil(onDestroyed)
                .subscribe(x -> mute.onNext(!mute.getValue()));

        // A toggle made while mediaPlayer is null is dropped. It is applied later when the
        // prepared chain re-emits the same value.
        mute.filter(x -> mediaPlayer != null)
                .filter(b -> !b)
                .subscribe(x -> {
                    mediaPlayer.setVolume(1, 1);
                    ((ImageButton) findViewById(R.id.sound_button)).setImageResource(R.drawable.unmute_button);
                });

        mute.filter(x -> mediaPlayer != null)
                .filter(b -> b)
                .subscribe(x -> {
                    mediaPlayer.setVolume(0, 0);
                    ((ImageButton) findViewById(R.id.sound_button)).setImageResource(R.drawable.mute_button);
                });

        /**
         * The following chain of Observables:
         * 1) Calculate aspect ratio of video and set screen orientation from it.
         * 2) Set the video URI and start playback.
         * 3) Load the interstitial bitmap.
         * 4) Open the market URL when the video or the interstitial image is touched.
         * 5) Read the video duration and show it in the counter.
         */
        HardPromo.randomPromoObservable
                .take(1)
                .concatMap(promo -> Rx.MediaPlayer.getRatio(this, promo.video)
                        .doOnNext(r -> Logger.v(TAG, "Ratio: " + Float.toString(r)))
                        .map(r -> r > 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(this::setRequestedOrientation)
                        .map(x -> null)
                        .mergeWith(Rx.MediaPlayer.getRawURI(this, promo.video)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(uri -> videoView.setVideoURI(uri))
                                .doOnNext(x -> Rx.Debug.logThread())
                                .map(x -> videoView)
                                .doOnNext(v -> v.start())
                                .doOnNext(v -> Logger.i(TAG, "Play: " + promo.video))
                                .map(x -> null))
                        .mergeWith(Rx.Assets.getBitmap(this, promo.interstitial)
                                .doOnNext(b -> interstitialBitmap = b)
                                .map(x -> null))
                        .mergeWith(Observable.just(promo.market_url)
                                .map(Uri::parse)
                                .doOnNext(uri -> Rx.viewTouchAsObservable(this, R.id.video_view)
                                        .takeUntil(onDestroyed)
                                        .mergeWith(Rx.viewClickAsObservable(this, R.id.imageView))
                                        .take(1)
                                        .map(x -> new Intent(Intent.ACTION_VIEW, uri))
                                        .doOnNext(x -> this.finish())
                                        .subscribe(intent -> startActivity(intent), e -> Logger.e(TAG, e)))
                                .map(uri -> null))
                        .mergeWith(Rx.MediaPlayer.getDuration(this, promo.video)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(d -> duration = d)
                                .doOnNext(d -> videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(d))))
                                .doOnNext(d -> Logger.i(TAG, "Duration: " + d))
                                .map(x -> null)))
                .doOnError(e -> Logger.e(TAG, e))
                .subscribe(x -> { }, e -> this.finish());

        /**
         * Pause videoView playback when app is pause and resume it
         * when app is resumed.
         */
        onPaused.takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    // The position is captured after pausing so the resume handler can seek back
                    // to it.
                    videoView.pause();
                    seekPosition = videoView.getCurrentPosition();
                });

        // skip(1) drops the first resume emission. Both this and the pause handler stop once the
        // video has completed or failed, through the merged AsyncSubjects.
        onResumed.skip(1).takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(x -> {
                    // For example, duration 30000 and seekPosition 12000 give 18000 ms, which is
                    // shown as 18.
                    videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration - seekPosition)));
                    videoView.seekTo(seekPosition);
                    videoView.start();
                });

        /**
         * Explicitly release resources.
         */
        onDestroyed.subscribe(x -> {
            // Completing every subject ends any subscription that runs until one of them, or that
            // is still listening to one of them.
            videoView = null;
            mute.onCompleted();
            onVideoPlayed.onCompleted();
            onVideoPrepared.onCompleted();
            onVideoCompleted.onCompleted();
            onVideoError.onCompleted();
        });

        videoView.setOnCompletionListener(mp -> {
            // onCompleted is needed for the AsyncSubject to deliver this value to the orientation
            // chain and to the back-press gate.
            onVideoCompleted.onNext(mp);
            onVideoCompleted.onCompleted();
        });
        videoView.setOnPreparedListener(mp -> onVideoPrepared.onNext(mp));
        // Returning true marks the error as handled, so VideoView does not go on to call the
        // completion listener. The activity then finishes through onVideoError.
        videoView.setOnErrorListener((mp, what, extra) -> {
            Logger.e(TAG, "MediaPlayer onError what: " + what + ", extra: " + extra);
            onVideoError.onNext(mp);
            onVideoError.onCompleted();
            return true;
        });

        // Completion first marks the video as played, which ends pause and resume handling. It
        // then orients the screen from the interstitial's ratio, using the same rule as the video:
        // a ratio above 1 selects sensor landscape. This relies on interstitialBitmap having been
        // loaded by the promo chain.
        onVideoCompleted
                .takeUntil(onDestroyed)
                .doOnNext(mp -> {
                    onVideoPlayed.onNext(mp);
                    onVideoPlayed.onCompleted();
                })
                .concatMap(mp -> Rx.Bitmap.getRatio(interstitialBitmap))
                .map(r -> r > 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::setRequestedOrientation)
                .subscribe(x -> {
                    ((ImageView) findViewById(R.id.imageView)).setImageBitmap(interstitialBitmap);
                    // The interstitial replaces the video in place; the video view is hidden but
                    // stays in the layout.
                    findViewById(R.id.interstitial).setVisibility(View.VISIBLE);
                    findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
                }, e -> this.finish());

        // Every 250 ms the remaining playback time is read from the player and shown in whole
        // seconds, truncated. For example, 30000 − 12400 = 17600 ms is shown as 17. Ticking stops
        // at completion or at the first pause. A later resume updates the counter only once, at
        // the resume handler.
        onVideoPrepared
                .takeUntil(onDestroyed)
                .doOnNext(mp -> mediaPlayer = mp)
                .doOnNext(x -> mute.onNext(mute.getValue()))    // Update the mute indicator.
                .concatMap(mp -> Observable.interval(250, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .takeUntil(onVideoCompleted)
                        .map(x -> mp.getDuration() - mp.getCurrentPosition())
                        .takeUntil(onPaused))                        // Stop counting down once paused.
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> Logger.e(TAG, e))
                .subscribe(p -> videoCounter.setText(Long.toString(TimeUnit.MILLISECONDS.toSeconds(p))), e -> this.finish());

        // Any player error closes the activity. The error listener has already logged the what and
        // extra codes.
        onVideoError
                .takeUntil(onDestroyed)
                .doOnNext(mp -> Logger.w(TAG, "MediaPlayer error. Activity destroyed"))
                .subscribe(mp -> this.finish());

        // Ignore back presses until the video has completed.
        onBack
                .skipUntil(onVideoCompleted)
                .takeUntil(onDestroyed)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(x -> this.finish());
    }
}
