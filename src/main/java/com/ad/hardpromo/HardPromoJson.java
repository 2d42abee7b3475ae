/*
 * Reads the hard_promo_video.json asset on the io scheduler and parses it as a top-level JSON
 * array. It emits one Promo per element, copying video, interstitial and market_url from
 * same-named keys. Unlike HardPromo, it does not check that videos exist.
 */
package com.ad.hardpromo;

import android.app.Activity;

import com.ssd.utils.AssetsUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class HardPromoJson {

    static Observable<Promo> getPromo(Activity activity) {
        // fromCallable defers reading until subscription; a failed read or parse arrives as
        // onError.
        return Observable.fromCallable(() -> AssetsUtils.getAllFileData(activity, "hard_promo_video.json"))
                .subscribeOn(Schedulers.io())
                .flatMap(content -> Observable.fromCallable(() -> new JSONArray(content)))
                .flatMap(jsonArray -> Observable.range(0, jsonArray.length())
                        .map(jsonArray::optJSONObject))
                .flatMap(jo -> Observable.just(new Promo())
                        .doOnNext(setVideo(jo))
                        .doOnNext(setInterstitial(jo))
                        .doOnNext(setMarketUrl(jo)));
    }

    static class Promo {
        String video;
        String interstitial;
        String market_url;
    }

    private static Action1<Promo> setMarketUrl(JSONObject jo) {
        return promo -> promo.market_url = jo.optString("market_url");
    }

    private static Action1<Promo> setInterstitial(JSONObject jo) {
        return promo -> promo.interstitial = jo.optString("interstitial");
    }

    private static Action1<Promo> setVideo(JSONObject jo) {
        return promo -> promo.video = jo.optString("video");
    }
}
