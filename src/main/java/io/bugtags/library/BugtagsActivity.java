package io.bugtags.library;

import android.app.Activity;

import io.bugtags.library.obfuscated.ViewTracking;

public class BugtagsActivity extends Activity implements ViewTracking.BugtagsMarker {
}
