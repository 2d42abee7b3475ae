/*
 * Loads promo entries from the promo_video.json asset, keeps those whose video
 * Rx.MediaPlayer.videoExist reports as present, and turns them into Promo objects collected in one
 * cached list. onCreate builds that pipeline, picks a random promo into promoSubject and registers
 * this instance with Wrapper. ShowVideoBanner and ShowInterstitial both launch PlayerActivity when
 * the list is non-empty. Its result with the matching request code picks a new random promo.
 * RxBridge shares promoSubject to report the current promo's video size, blocking the caller.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ad.wrapper.CacheCrossPromoInterface;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class HardPromo extends Wrapper implements CacheCrossPromoInterface {
    public static final String PROMO_VIDEO_JSON = "promo_video.json";
    private static final String TAG = "SSDLOG-HardPromo";
    /**
     * Holds null until selectRandomPromo first delivers a promo, and stays null if none is found;
     * RxBridge then keeps the previous size.
     */
    private static BehaviorSubject<Promo> promoSubject = BehaviorSubject.create((Promo) null);

    /**
     * Read-only view of promoSubject; each new subscriber first receives the current value, which
     * may be null.
     */
    public static Observable<Promo> randomPromoObservable = promoSubject.asObservable();
    private Observable<List<Promo>> promoListObservable;
    private RxBridge rxBridge = new RxBridge();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be assigned before selectRandomPromo at the end of onCreate, which subscribes to
        // it. The net result emits at most one list, always non-empty. cache() runs the file read
        // and video checks once and replays the list to later subscribers.
        promoListObservable = Rx.Assets.getFileContent(activity, PROMO_VIDEO_JSON)
                .concatMap(HardPromo::createJsonArrayObservable)
                .concatMap(this::buildPromoObservables)
                .flatMap(HardPromo::createPromo)
                .toList()
                // group by whether at least one promo with an existing video was found
                .groupBy(l -> l.size() != 0)
                .concatMap(HardPromo::filterGroup)
                .cache();
        // This first subscription starts the cached pipeline.
        rxBridge.selectRandomPromo();
        Wrapper.setCacheCrossPromoInterface(this);
    }

    private static JSONArray parseJsonPromoArray(String content) throws Exception {
        // optJSONArray yields null instead of throwing when "promo" is absent or not an array; the
        // JSONObject constructor still throws on malformed text.
        return new JSONObject(content).optJSONArray("promo");
    }

    /**
     * fromCallable defers parsing until subscription and delivers a thrown parse exception as
     * onError, which reaches the subscriber's Logger.e handler.
     */
    private static Observable<JSONArray> createJsonArrayObservable(String content) {
        return Observable.fromCallable(() -> parseJsonPromoArray(content));
    }

    /**
     * range emits indexes 0 to length-1, e.g. 0, 1, 2 for three entries. concatMap checks their
     * videos one at a time in array order.
     */
    Observable<JSONObject> buildPromoObservables(JSONArray jsonArray) {
        return Observable.range(0, jsonArray.length())
                .map(jsonArray::optJSONObject)
                .concatMap(this::videoPromoObservable);
    }

    /**
     * A false result from videoExist is filtered out, so that entry is dropped; a true result is
     * replaced by the entry itself.
     */
    Observable<JSONObject> videoPromoObservable(JSONObject jo) {
        return Rx.MediaPlayer
                .videoExist(activity, jo.optString("video"))
                .filter(HardPromo::returnBoolean)
                .doOnNext(aBoolean -> Logger.v(TAG, "video: " + jo.optString("video")))
                .map(aBoolean -> jo);
    }

    /**
     * Identity predicate so filter keeps only true values.
     */
    private static Boolean returnBoolean(Boolean e) { return e; }

    /**
     * Each entry gets a fresh Promo; optString gives an empty string for missing keys. Because the
     * setters run on the computation scheduler and are merged by flatMap, the list need not keep
     * file order.
     */
    private static Observable<Promo> createPromo(JSONObject jo) {
        return Observable.just(new Promo()).subscribeOn(Schedulers.computation())
                .doOnNext(setVideo(jo))
                .doOnNext(setInterstitial(jo))
                .doOnNext(setMarketUrl(jo));
    }

    private static Action1<Promo> setVideo(JSONObject jo) {
        return promo -> promo.video = jo.optString("video");
    }

    private static Action1<Promo> setInterstitial(JSONObject jo) {
        return promo -> promo.interstitial = jo.optString("interstitial");
    }

    private static Action1<Promo> setMarketUrl(JSONObject jo) {
        return promo -> promo.market_url = jo.optString("market_url");
    }

    /**
     * toList emits exactly one list, so only one group ever arrives. A false key means no usable
     * promo: the group is replaced by an empty stream that just logs.
     */
    private static Observable<List<Promo>> filterGroup(GroupedObservable<Boolean, List<Promo>> group) {
        return group.getKey()
                ? group
                : Observable.<List<Promo>>empty().doOnCompleted(() -> Logger.e(TAG, "Can't resolve promo"));
    }

    /**
     * Subscribing replays the cached list; when no list was found, nothing is launched. The
     * request code lets onActivityResult recognise the player's return.
     */
    private void showInternalPromo(Activity activity) {
        promoListObservable
                .filter(p -> p.size() != 0)
                .subscribe(l -> activity.startActivityForResult(new Intent(activity, PlayerActivity.class), RxBridge.PLAYER_ACTIVITY_REQUEST_CODE)
                        , e -> Logger.e(TAG, e));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the player's request code triggers a new random pick, so each show after a playback
        // can use a different promo; resultCode and data are ignored.
        switch(requestCode) {
            case RxBridge.PLAYER_ACTIVITY_REQUEST_CODE:
                rxBridge.selectRandomPromo();
                break;
            default:
                break;
        }
    }

    @Override
    public void changeVideo() {

    }

    @Override
    public void ShowVideoBanner() {
        Logger.i(TAG, "Show video");
        showInternalPromo(activity);
    }

    /**
     * Returns true whether or not any promo was found.
     */
    @Override
    public boolean hasCachedVideo() {
        return true;
    }

    /**
     * Blocks while RxBridge reads the height of the current promo's video.
     */
    @Override
    public int GetVideoHeight() {
        return rxBridge.getHeight();
    }

    @Override
    public int GetVideoWidth() {
        return rxBridge.getWidth();
    }

    @Override
    public void changeInterstitial() {

    }

    @Override
    public void ShowInterstitial() {
        Logger.i(TAG, "Show video");
        showInternalPromo(activity);
    }

    @Override
    public boolean hasCachedInterstitial() {
        return true;
    }

    @Override
    public void changeBanner() {

    }

    @Override
    public View GetBanner() {
        return null;
    }

    @Override
    public boolean hasCachedBanner() {
        return false;
    }

    @Override
    public int GetBannerHeight() {
        return 0;
    }

    @Override
    public int GetBannerWidth() {
        return 0;
    }

    /**
     * Filled by createPromo; only video is visible outside the package.
     */
    public static class Promo {
        public String video;
        String interstitial;
        String market_url;
    }

    /**
     * Inner class using the outer activity and promoListObservable. width and height keep the last
     * measured size, initially 0.
     */
    class RxBridge {
        /**
         * Passed to startActivityForResult and matched in onActivityResult.
         */
        static final int PLAYER_ACTIVITY_REQUEST_CODE = 228;
        private int width;
        private int height;

        /**
         * Blocks the calling thread until the size arrives. Returns the previous width if nothing
         * is emitted: no promo is selected yet, or its video can't be read.
         */
        int getWidth() {
            promoSubject.take(1).filter(promo -> promo != null)
                    .concatMap(promo -> Rx.MediaPlayer.getWidth(activity, promo.video))
                    .toBlocking()
                    .subscribe(value -> width = value, e -> Logger.e(TAG, e));
            return width;
        }

        /**
         * Same blocking lookup as getWidth, but returns the last stored height, 0 before any
         * measurement, when nothing is emitted.
         */
        int getHeight() {
            promoSubject.take(1).filter(promo -> promo != null)
                    .concatMap(promo -> Rx.MediaPlayer.getHeight(activity, promo.video))
                    .toBlocking()
                    .subscribe(value -> height = value, e -> Logger.e(TAG, e));
            return height;
        }

        /**
         * Only the first value from Rx.randomIntObservable is used as an index; l.get throws
         * unless it lies in 0 to size-1, e.g. 0 to 2 for three promos. Errors go to Logger.e. When
         * no list is emitted, promoSubject keeps its previous value.
         */
        void selectRandomPromo() {
            promoListObservable
                    .concatMap(l -> Rx.randomIntObservable(l.size())
                            .take(1)
                            .map(l::get))
                    .subscribe(promoSubject::onNext, e -> Logger.e(TAG, e));
        }
    }
}
