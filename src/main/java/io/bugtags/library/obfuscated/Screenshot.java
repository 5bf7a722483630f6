package io.bugtags.library.obfuscated;

import javax.microedition.khronos.opengles.GL10;

public class Screenshot {
    public static void onDrawFrame(GL10 gl) {
    }
}
