package Y6;

/**
 * Stands in for io.reactivex.functions.Function (RxJava 2) under its obfuscated name.
 */
public interface d_2<T, R> extends io.reactivex.functions.Function<T, R> {
}
