package T6;

import io.reactivex.ObservableEmitter;

/**
 * Stands in for io.reactivex.ObservableEmitter (RxJava 2) under its obfuscated name; hands each
 * call on to the RxJava 2 emitter it wraps.
 */
public final class b_2<T> {

    private final ObservableEmitter<T> emitter;

    b_2(ObservableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    public void onNext(T value) {
        emitter.onNext(value);
    }

    public void onError(Throwable error) {
        emitter.onError(error);
    }
}
