package k7;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Stands in for io.reactivex.schedulers.Schedulers (RxJava 2) under its obfuscated name:
 * b() is Schedulers.io().
 */
public final class a_2 {

    private a_2() {
    }

    public static Scheduler b() {
        return Schedulers.io();
    }
}
