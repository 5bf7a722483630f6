/*
 * Receives new log text along with its LogSource; type() tells the sources apart.
 */
package io.bugtags.library.obfuscated;

public interface LogDispatcher {
    void dispatch(LogSource source, final String message);
}
