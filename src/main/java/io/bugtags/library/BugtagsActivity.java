/*
 * Shows a report form built in code from the intent extras: an optional screenshot loaded from a
 * file path, an optional user identifier, a description field and a Send button. On Send it asks
 * the agent for a new issue and fills in the description and the screenshot path in the callback.
 * It then passes the issue to the agent and closes the screen on the UI thread. The class
 * implements ViewTracking's BugtagsMarker interface.
 */
package io.bugtags.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.bugtags.library.obfuscated.AgentHolder;
import io.bugtags.library.obfuscated.ImageAttachment;
import io.bugtags.library.obfuscated.Issue;
import io.bugtags.library.obfuscated.IssueCallback;
import io.bugtags.library.obfuscated.IssueManager;
import io.bugtags.library.obfuscated.ViewTracking;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The report screen: the screenshot, the user identifier, a description and Send, which makes an
 * issue of type 1 and hands it to the agent to send.
 */
public class BugtagsActivity extends Activity implements ViewTracking.BugtagsMarker {
    /**
     * Both extras are read in onCreate. The screenshot extra is a file path, not image data, and
     * the same path goes into the issue's ImageAttachment.
     */
    public static final String EXTRA_SCREENSHOT = "io.bugtags.library.SCREENSHOT";
    public static final String EXTRA_USER_IDENTIFIER = "io.bugtags.library.USER_IDENTIFIER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String screenshot = getIntent().getStringExtra(EXTRA_SCREENSHOT);
        String userIdentifier = getIntent().getStringExtra(EXTRA_USER_IDENTIFIER);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Without a path there is no image view and no attachment. Layout weight 1 with zero
        // height lets the image fill all the space the other rows leave.
        if (screenshot != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(load(screenshot));
            layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        // Shown only when the identifier is neither null nor empty.
        if (!TextUtils.isEmpty(userIdentifier)) {
            TextView user = new TextView(this);
            user.setText(userIdentifier);
            layout.addView(user);
        }
        final EditText description = new EditText(this);
        description.setHint("Describe the problem");
        layout.addView(description);
        final Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at tap time, so every edit made up to the tap is included.
                send(description.getText().toString(), screenshot);
            }
        });
        layout.addView(send);
        setContentView(layout);
    }

    /**
     * The screenshot, or null when it cannot be read.
     */
    private static Bitmap load(String path) {
        // try-with-resources closes the stream whether or not decoding succeeds. A missing file
        // raises FileNotFoundException, an IOException, so load returns null.
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The issue is built in the background; the screen closes once it is handed on.
     */
    private void send(final String content, final String screenshot) {
        AgentHolder.getAgent().createIssue(new IssueCallback() {
            @Override
            public void onIssueCreated(IssueManager manager, Issue issue) {
                // Replaces the issue's default empty string; an empty description is sent as it
                // is.
                issue.setContent(content);
                if (screenshot != null) {
                    ImageAttachment image = new ImageAttachment();
                    image.setFilePath(screenshot);
                    issue.setImage(image);
                }
                // Handed to the agent only after the content and image are set, so what the agent
                // sends includes them.
                AgentHolder.getAgent().addIssueListener(issue);
                // onIssueCreated runs off the main thread, so finish is posted to the UI thread
                // instead of being called here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }
}
