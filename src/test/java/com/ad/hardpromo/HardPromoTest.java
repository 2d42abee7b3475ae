/*
 * Checks HardPromo the way a host drives it. startHost registers metadata for the two raw videos,
 * attaches a plain Activity, calls onCreate and waits for a pick. The promo stream is static on
 * HardPromo and carries over between tests, so startHost waits for a new value rather than
 * trusting the held one. The tests cover which loaded entries survive, the request
 * ShowInterstitial starts, the reported video size, which results trigger a new pick, and the
 * fallback when metadata or the promo asset can't be read.
 */
package com.ad.hardpromo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import rx.observers.TestSubscriber;
import rx.subjects.BehaviorSubject;

@RunWith(RobolectricTestRunner.class)
public class HardPromoTest {
    /** Width, height and duration (ms) of the shipped videos in src/main/res/raw. */
    static final Map<String, int[]> VIDEOS = Map.of(
            "promo_landscape", new int[] {320, 180, 3000},
            "promo_portrait", new int[] {180, 320, 3000});

    private Activity game;
    private HardPromo hardPromo;

    /**
     * Must match the URI Rx.MediaPlayer.getRawURI builds for this package, since the registered
     * metadata is looked up by it.
     */
    static Uri rawUri(String video) {
        return Uri.parse("android.resource://com.ad.hardpromo/raw/" + video);
    }

    static HardPromo.Promo current() {
        // Gives the promo object held now; PlayerActivityTest changes fields on this same object.
        return HardPromo.randomPromoObservable.toBlocking().first();
    }

    /** Does the host's part: registers the videos' metadata, then creates HardPromo and waits for its first promo. */
    static HardPromo startHost(Activity game) {
        // Each entry holds width, height and duration in that order, registered as strings because
        // extractMetadata returns text.
        VIDEOS.forEach((video, values) -> {
            DataSource source = DataSource.toDataSource(game, rawUri(video));
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "" + values[0]);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "" + values[1]);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "" + values[2]);
        });
        HardPromo hardPromo = new HardPromo();
        hardPromo.activity = game;
        TestSubscriber<HardPromo.Promo> first = new TestSubscriber<>();
        // Subscribing before onCreate keeps the pick from being missed. skip(1) drops the value
        // already held at subscription, which may be an earlier test's promo or null.
        HardPromo.randomPromoObservable.skip(1).take(1).subscribe(first);
        hardPromo.onCreate(null);
        first.awaitTerminalEvent(10, TimeUnit.SECONDS);
        // awaitTerminalEvent returns after 10 seconds whether or not a value came, so this
        // assertion is what fails a start that picked nothing.
        first.assertValueCount(1);
        return hardPromo;
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        hardPromo = startHost(game);
    }

    @Test
    public void loadingKeepsOnlyPromosWhoseVideoExists() throws Exception {
        HardPromo.Promo promo = current();
        assertTrue(VIDEOS.containsKey(promo.video));
        assertEquals(promo.video + ".png", promo.interstitial);
        assertTrue(promo.market_url.startsWith("market://"));

        // One entry names a raw video that does not exist, so only the other is expected to
        // survive buildPromoObservables.
        JSONArray entries = new JSONArray("[{\"video\":\"no_such_video\"},{\"video\":\"promo_portrait\"}]");
        List<JSONObject> kept = hardPromo.buildPromoObservables(entries).toList().toBlocking().single();
        assertEquals(1, kept.size());
        assertEquals("promo_portrait", kept.get(0).optString("video"));
    }

    @Test
    public void showInterstitialStartsPlayerForResult() {
        hardPromo.ShowInterstitial();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(HardPromo.RxBridge.PLAYER_ACTIVITY_REQUEST_CODE, started.requestCode);
    }

    @Test
    public void videoSizeIsTheCurrentPromos() {
        int[] values = VIDEOS.get(current().video);
        assertEquals(values[0], hardPromo.GetVideoWidth());
        assertEquals(values[1], hardPromo.GetVideoHeight());
    }

    @Test
    public void onlyThePlayersResultPicksAgain() {
        TestSubscriber<HardPromo.Promo> picks = new TestSubscriber<>();
        HardPromo.randomPromoObservable.skip(1).subscribe(picks);
        // Request code 1 with RESULT_OK must not pick. The player's code with RESULT_CANCELED must
        // pick exactly once, and synchronously, since no await follows.
        hardPromo.onActivityResult(1, Activity.RESULT_OK, null);
        picks.assertNoValues();
        hardPromo.onActivityResult(HardPromo.RxBridge.PLAYER_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        picks.assertValueCount(1);
        assertTrue(VIDEOS.containsKey(picks.getOnNextEvents().get(0).video));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void unreadableVideoOrMissingPromoAssetKeepsThePreviousSize() throws Exception {
        int width = hardPromo.GetVideoWidth();
        // The registered exception makes any new metadata read of the current video throw, and the
        // width is expected to stay the value read before.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(game, rawUri(current().video)), new IllegalArgumentException());
        assertEquals(width, hardPromo.GetVideoWidth());

        // As in a fresh process no promo is selected yet, and a host without the promo asset selects none.
        Field subject = HardPromo.class.getDeclaredField("promoSubject");
        subject.setAccessible(true);
        ((BehaviorSubject<HardPromo.Promo>) subject.get(null)).onNext(null);
        HardPromo noAsset = new HardPromo();
        // Serving the system's assets instead of the app's hides the promo asset from this
        // instance.
        noAsset.activity = new Activity() {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        noAsset.onCreate(null);
        // With no promo selected and none loadable, the height is expected to be 0.
        assertEquals(0, noAsset.GetVideoHeight());
    }
}
