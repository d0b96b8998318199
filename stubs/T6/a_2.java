package T6;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

import Y6.d_2;

/**
 * Stands in for io.reactivex.Observable (RxJava 2) under its obfuscated name:
 * e = create, I = subscribeOn, B = observeOn, z = map, q = flatMap. Each hands on to RxJava 2.
 */
public final class a_2<T> extends Observable<T> implements l_2<T> {

    private final Observable<T> source;

    private a_2(Observable<T> source) {
        this.source = source;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        source.subscribe(observer);
    }

    public static <T> a_2<T> e(c_2<T> onSubscribe) {
        return new a_2<>(Observable.create(emitter -> onSubscribe.subscribe(new b_2<>(emitter))));
    }

    public a_2<T> I(Scheduler scheduler) {
        return new a_2<>(source.subscribeOn(scheduler));
    }

    public a_2<T> B(Scheduler scheduler) {
        return new a_2<>(source.observeOn(scheduler));
    }

    public <R> a_2<R> z(d_2<? super T, ? extends R> mapper) {
        return new a_2<>(source.map(mapper));
    }

    public <R> a_2<R> q(d_2<? super T, ? extends l_2<? extends R>> mapper) {
        return new a_2<>(source.flatMap(mapper));
    }
}
