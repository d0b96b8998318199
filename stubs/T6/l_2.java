package T6;

/**
 * Stands in for io.reactivex.ObservableSource (RxJava 2) under its obfuscated name.
 */
public interface l_2<T> extends io.reactivex.ObservableSource<T> {
}
