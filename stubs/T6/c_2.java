package T6;

/**
 * Stands in for io.reactivex.ObservableOnSubscribe (RxJava 2) under its obfuscated name;
 * a_2.e hands it on to Observable.create.
 */
public interface c_2<T> {

    void subscribe(b_2<T> emitter) throws Exception;
}
