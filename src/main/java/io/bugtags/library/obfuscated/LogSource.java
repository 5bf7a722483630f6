package io.bugtags.library.obfuscated;

public interface LogSource {

    /**
     * Values in use: 1 user steps, 2 user data, 3 network log, 4 console log.
     */
    int type();

}
