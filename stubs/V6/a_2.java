package V6;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Stands in for io.reactivex.android.schedulers.AndroidSchedulers (RxAndroid 2) under its
 * obfuscated name: a() is the main-thread scheduler, an RxJava 2 scheduler over the main
 * Looper's Handler.
 */
public final class a_2 {

    private a_2() {
    }

    public static Scheduler a() {
        return Schedulers.from(new Handler(Looper.getMainLooper())::post);
    }
}
