/*
 * Wraps blocking reads and view callbacks as RxJava 1 Observables. Most are cold fromCallable
 * sources: nothing runs until subscription, the work runs on the subscribing thread, and a thrown
 * exception reaches onError. Video size and duration go through getRawURI, then a new
 * MediaMetadataRetriever for each subscription.
 */
package com.ad.hardpromo;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;

import com.ssd.utils.AssetsUtils;
import com.ssd.utils.Logger;

import java.io.InputStream;
import java.util.Random;

import rx.Observable;
import rx.subscriptions.Subscriptions;

/**
 * Observables over assets, raw videos and views.
 */
final class Rx {
    private static final String TAG = "SSDLOG-Rx";
    private static final Random RANDOM = new Random();

    private Rx() {
    }

    static final class Assets {
        static Observable<String> getFileContent(Context context, String name) {
            return Observable.fromCallable(() -> AssetsUtils.getAllFileData(context, name));
        }

        static Observable<android.graphics.Bitmap> getBitmap(Context context, String name) {
            return Observable.fromCallable(() -> {
                // try-with-resources closes the asset stream, and decodeStream gives null rather
                // than an error for data it cannot decode.
                try (InputStream in = context.getAssets().open(name)) {
                    return BitmapFactory.decodeStream(in);
                }
            });
        }
    }

    /**
     * Reads run on the subscribing thread: callers may block on them from the main thread.
     */
    static final class MediaPlayer {
        static Observable<Boolean> videoExist(Context context, String name) {
            // getIdentifier answers 0 for a missing resource, so an absent video yields false
            // instead of an error.
            return Observable.fromCallable(() ->
                    context.getResources().getIdentifier(name, "raw", context.getPackageName()) != 0);
        }

        static Observable<Uri> getRawURI(Context context, String name) {
            return Observable.fromCallable(() ->
                    Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + name));
        }

        static Observable<Integer> getWidth(Context context, String name) {
            return metadata(context, name, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        }

        static Observable<Integer> getHeight(Context context, String name) {
            return metadata(context, name, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        }

        static Observable<Integer> getDuration(Context context, String name) {
            return metadata(context, name, MediaMetadataRetriever.METADATA_KEY_DURATION);
        }

        static Observable<Float> getRatio(Context context, String name) {
            // zip subscribes to both reads, so the file is opened twice. The float cast avoids
            // integer division: 320 and 180 give 1.7777778, not 1.
            return Observable.zip(getWidth(context, name), getHeight(context, name),
                    (width, height) -> (float) width / height);
        }

        private static Observable<Integer> metadata(Context context, String name, int key) {
            return getRawURI(context, name).concatMap(uri -> Observable.fromCallable(() -> {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, uri);
                    // extractMetadata gives null for an absent key, and Integer.valueOf then
                    // throws NumberFormatException, which arrives as onError.
                    return Integer.valueOf(retriever.extractMetadata(key));
                } finally {
                    // Runs even when setDataSource throws, as it does for the exception
                    // HardPromoTest registers.
                    retriever.release();
                }
            }));
        }
    }

    static final class Bitmap {
        static Observable<Float> getRatio(android.graphics.Bitmap bitmap) {
            // 180 by 320 gives 0.5625, and a zero height gives infinity or NaN rather than an
            // exception.
            return Observable.fromCallable(() -> (float) bitmap.getWidth() / bitmap.getHeight());
        }
    }

    static final class Debug {
        static void logThread() {
            Logger.v(TAG, "Thread: " + Thread.currentThread().getName());
        }
    }

    static Observable<Integer> randomIntObservable(int bound) {
        // repeat makes an endless stream of fresh values in [0, bound), so callers must limit it.
        // A bound of zero or less throws on subscription.
        return Observable.fromCallable(() -> RANDOM.nextInt(bound)).repeat();
    }

    static Observable<View> viewClickAsObservable(Activity activity, int id) {
        return Observable.create(subscriber -> {
            View view = activity.findViewById(id);
            // A view keeps one click listener, so a second subscription replaces the first one's
            // listener, and either unsubscribing clears it. The stream never completes.
            view.setOnClickListener(subscriber::onNext);
            subscriber.add(Subscriptions.create(() -> view.setOnClickListener(null)));
        });
    }

    static Observable<View> viewTouchAsObservable(Activity activity, int id) {
        return Observable.create(subscriber -> {
            View view = activity.findViewById(id);
            view.setOnTouchListener((v, event) -> {
                subscriber.onNext(v);
                // Returning true consumes every touch event, so one tap emits once per event
                // (down, up and any moves), and the view's own click handling never sees them.
                return true;
            });
            subscriber.add(Subscriptions.create(() -> view.setOnTouchListener(null)));
        });
    }
}
