/*
 * Holds a single flag, fixed when the object is made, saying whether user sign-in is enabled.
 */
package io.bugtags.library.obfuscated;

public class UiConfiguration {
    private final boolean enableUserSignIn;

    public UiConfiguration(boolean enableUserSignIn) {
        this.enableUserSignIn = enableUserSignIn;
    }

    public boolean isEnableUserSignIn() {
        return enableUserSignIn;
    }
}
