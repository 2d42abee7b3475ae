/*
 * Runs the whole promo flow once under Robolectric and prints what a host would see at each step.
 * Metadata is registered for the two raw videos, HardPromo is created on a plain Activity, and the
 * run blocks until a promo is picked. PlayerActivity is then built from the intent
 * ShowInterstitial records. Playback is driven by hand: the VideoView's prepared and completion
 * listeners are called directly and the main looper clock is advanced. Finally back is pressed and
 * the cancelled result is forwarded, so a new promo is picked.
 */
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.ad.hardpromo.HardPromo;
import com.ad.hardpromo.PlayerActivity;
import com.ad.hardpromo.R;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Example start: does the ad wrapper's part (a game Activity that loads HardPromo, shows it and
 * forwards the result) and the device's part (video metadata and playback), under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // What the shipped placeholder videos in src/main/res/raw report.
        register(game, "promo_landscape", 320, 180, 3000);
        register(game, "promo_portrait", 180, 320, 3000);

        HardPromo hardPromo = new HardPromo();
        hardPromo.activity = game;
        hardPromo.onCreate(null);
        // The stream can hold null until a promo is picked, so nulls are dropped. The wait is
        // capped at 10 seconds, after which timeout ends the run with an error.
        HardPromo.Promo promo = HardPromo.randomPromoObservable.filter(Objects::nonNull)
                .timeout(10, TimeUnit.SECONDS).toBlocking().first();
        System.out.println("First promo: " + promo.video + ", " + hardPromo.GetVideoWidth() + "x" + hardPromo.GetVideoHeight());

        hardPromo.ShowInterstitial();
        // Robolectric only records the started intent and request code and launches nothing, so
        // the player is built from that intent on the next line.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
        // Duration.ZERO runs the tasks already due on the main looper without moving its clock.
        idle(Duration.ZERO);
        VideoView videoView = player.findViewById(R.id.video_view);
        ShadowVideoView video = shadowOf(videoView);
        System.out.println("Playing " + video.getVideoURIString() + ": " + screen(player));

        Uri uri = Uri.parse(video.getVideoURIString());
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The shadow player looks up media info by data source, so this URI is registered with a
        // 3000 ms duration and no preparation delay before setDataSource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        mediaPlayer.setDataSource(game, uri);
        mediaPlayer.prepare();
        // ShadowVideoView neither prepares nor plays, so the listener PlayerActivity set on the
        // view is called here with this prepared player.
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        mediaPlayer.start();
        // Moving the clock 1500 ms, half of the 3000 ms video, lets timed updates posted by the
        // player run before the screen is printed.
        idle(Duration.ofMillis(1500));
        System.out.println("Half way: " + screen(player));
        idle(Duration.ofMillis(1500));
        video.getOnCompletionListener().onCompletion(mediaPlayer);
        idle(Duration.ZERO);
        System.out.println("Played to the end: " + screen(player));

        player.onBackPressed();
        idle(Duration.ZERO);
        System.out.println("Back pressed: player finishing " + player.isFinishing());
        // Results from a started activity are not delivered back to game here, so the host's
        // forwarding is done directly with the request code the player was started with.
        hardPromo.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        System.out.println("Next promo: " + HardPromo.randomPromoObservable.toBlocking().first().video);
    }

    private static void register(Activity game, String video, int width, int height, int duration) {
        // The URI must match the one Rx.MediaPlayer.getRawURI builds, or the retriever finds no
        // registered metadata for it.
        DataSource source = DataSource.toDataSource(game, Uri.parse("android.resource://com.ad.hardpromo/raw/" + video));
        // extractMetadata returns text, so each value is registered as a string and parsed back to
        // an int where it is read.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "" + duration);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String screen(PlayerActivity player) {
        return "counter " + ((TextView) player.findViewById(R.id.video_downcounter)).getText()
                + ", orientation " + (player.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? "landscape" : "portrait")
                + ", interstitial " + (player.findViewById(R.id.interstitial).getVisibility() == View.VISIBLE ? "shown" : "hidden");
    }
}
