/*
 * Holds two listener interfaces. DataUploader.request calls one of them on the background thread.
 */
package io.bugtags.library.obfuscated;

/**
 * The caller's callbacks for a request.
 */
public class Callbacks {
    public interface Success<T> {
        void onSuccess(T result);
    }

    public interface Failure {
        void onFailure(Exception error);
    }
}
