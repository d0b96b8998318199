package V6;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Stands in for io.reactivex.android.schedulers.AndroidSchedulers (RxAndroid 2) under its
 * obfuscated name: a() hands on to RxAndroid's own main-thread scheduler
 * (io.reactivex.rxjava2:rxandroid, served).
 */
public final class a_2 {

    private a_2() {
    }

    public static Scheduler a() {
        return AndroidSchedulers.mainThread();
    }
}
