package disposables;

/**
 * Stands in for io.reactivex.disposables.Disposable (RxJava 2) under its obfuscated name; hands
 * dispose() on to the RxJava 2 disposable it wraps.
 */
public final class Disposable {

    private final io.reactivex.disposables.Disposable disposable;

    public Disposable(io.reactivex.disposables.Disposable disposable) {
        this.disposable = disposable;
    }

    public void dispose() {
        disposable.dispose();
    }
}
