/*
 * Drives PlayerActivity from the intent HardPromo.ShowInterstitial starts. Robolectric's VideoView
 * does no playback, so the prepared, completion and error listeners the activity sets are fired by
 * hand, and the main looper is idled so posted work runs. Each open builds a new host and player
 * and overwrites the fields, so one test can open several players in turn.
 */
package com.ad.hardpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;
    private VideoView videoView;
    private ShadowVideoView video;
    /**
     * This player is never given a data source. It is only passed to the listeners, and its shadow
     * reports the volumes PlayerActivity sets on it.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    /** Selects the promo of that video, then opens the player with the intent that ShowInterstitial() starts. */
    private void open(String videoName) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        HardPromo hardPromo = HardPromoTest.startHost(game);
        // Each cancelled result makes HardPromo pick again at random, so this loops until the
        // wanted video comes up. A name missing from VIDEOS would never end the loop.
        while (!HardPromoTest.current().video.equals(videoName)) {
            hardPromo.onActivityResult(HardPromo.RxBridge.PLAYER_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
        hardPromo.ShowInterstitial();
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        idle();
        videoView = player.findViewById(R.id.video_view);
        video = shadowOf(videoView);
    }

    private static void idle() {
        // Runs tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String counter() {
        return ((TextView) player.findViewById(R.id.video_downcounter)).getText().toString();
    }

    /** The shipped image of each promo has its video's shape. */
    private static int orientationOf(String name) {
        int[] values = HardPromoTest.VIDEOS.get(name);
        // 320 by 180 gives sensor landscape and 180 by 320 gives sensor portrait; a square video
        // would count as portrait.
        return values[0] > values[1] ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    private void complete() {
        video.getOnCompletionListener().onCompletion(mediaPlayer);
        idle();
    }

    @Test
    public void startTurnsToTheVideoAndPlaysIt() {
        for (String name : HardPromoTest.VIDEOS.keySet()) {
            open(name);
            assertEquals(orientationOf(name), player.getRequestedOrientation());
            assertEquals(HardPromoTest.rawUri(name).toString(), video.getVideoURIString());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            // Both videos last 3000 ms, which the counter is expected to show as 3 before any time
            // passes.
            assertEquals("3", counter());
        }
    }

    @Test
    public void soundButtonTogglesVolumeAndImage() {
        open("promo_landscape");
        ImageButton button = player.findViewById(R.id.sound_button);
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        // Prepared sets full volume, and each click flips between 0 and 1 and swaps the button
        // image. The image is identified by the resource its drawable was created from.
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        button.performClick();
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        assertEquals(R.drawable.mute_button, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(1f, shadowOf(mediaPlayer).getRightVolume(), 0);
        assertEquals(R.drawable.unmute_button, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void resumeSeeksBackToWherePauseStopped() {
        open("promo_landscape");
        videoView.seekTo(1500);
        // After pause, resume must seek back to 1500 ms and start again; the 1500 ms left of 3000
        // are expected to read 1.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        assertEquals(1500, videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("1", counter());
    }

    @Test
    public void backFinishesOnlyAfterCompletion() {
        open("promo_portrait");
        // Back is ignored before completion and finishes the player only after it.
        player.onBackPressed();
        idle();
        assertFalse(player.isFinishing());
        complete();
        player.onBackPressed();
        idle();
        assertTrue(player.isFinishing());
    }

    @Test
    public void completionShowsTheInterstitialTurnedToItsRatio() {
        for (String name : HardPromoTest.VIDEOS.keySet()) {
            open(name);
            // Clearing the orientation first shows that completion itself requests it from the
            // image's ratio, rather than keeping the value set at start.
            player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            complete();
            assertEquals(orientationOf(name), player.getRequestedOrientation());
            BitmapDrawable image = (BitmapDrawable) ((ImageView) player.findViewById(R.id.imageView)).getDrawable();
            // Each promo's image is expected to be as wide as its video, for example 320 for
            // promo_landscape.
            assertEquals(HardPromoTest.VIDEOS.get(name)[0], image.getBitmap().getWidth());
            assertEquals(View.VISIBLE, player.findViewById(R.id.interstitial).getVisibility());
            assertEquals(View.INVISIBLE, videoView.getVisibility());
        }
    }

    @Test
    public void touchOnVideoOrClickOnImageOpensTheMarket() {
        open("promo_landscape");
        long now = SystemClock.uptimeMillis();
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertMarketOpened("market://details?id=com.example.promo.landscape");

        open("promo_portrait");
        complete();
        player.findViewById(R.id.imageView).performClick();
        assertMarketOpened("market://details?id=com.example.promo.portrait");

        // A device with no app for market URLs: the player still closes.
        open("promo_landscape");
        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, yet the player is still expected to finish. Here the image is
        // clicked before completion.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        player.findViewById(R.id.imageView).performClick();
        assertTrue(player.isFinishing());
    }

    private void assertMarketOpened(String url) {
        Intent opened = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertTrue(player.isFinishing());
    }

    @Test
    public void interstitialThatFailsToLoadClosesThePlayer() {
        HardPromoTest.startHost(Robolectric.buildActivity(Activity.class).setup().get());
        // This changes the held promo object itself. The next player, built with no intent, then
        // fails to load that image and is expected to finish during setup.
        HardPromoTest.current().interstitial = "no_such_image.png";
        assertTrue(Robolectric.buildActivity(PlayerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void playerErrorOrCloseCrossFinishes() {
        open("promo_landscape");
        // An error finishes the player without any looper idling.
        video.getOnErrorListener().onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(player.isFinishing());

        open("promo_landscape");
        complete();
        player.findViewById(R.id.close_cross_image).performClick();
        assertTrue(player.isFinishing());
    }
}
