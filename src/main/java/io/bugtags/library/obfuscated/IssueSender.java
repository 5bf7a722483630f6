/*
 * Uploads one stored issue in two POSTs: first its JSON body, then the PNG bytes when it has a
 * saved screenshot file. The optional listeners bracket each attempt. The started listener runs
 * before any network work. The finished listener runs afterwards with the outcome. The sent
 * listener runs only on success. Both requests are built with the header writer set beforehand.
 */
package io.bugtags.library.obfuscated;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Posts an issue, then its screenshot, to the report server. A sent issue leaves storage; one that
 * fails is saved with status 2 for retryUpload.
 */
public class IssueSender {

    public interface SentListener {
        void onIssueSent();
    }

    public interface StartedListener {
        void onSendStarted(Issue issue);
    }

    public interface FinishedListener {
        void onSendFinished(Issue issue, boolean sent);
    }

    private DataUploader.Listener headerWriter;
    private SentListener sentListener;
    private StartedListener startedListener;
    private FinishedListener finishedListener;

    /**
     * The server comes from Session, so the configuration is not kept.
     */
    public IssueSender(PlatformConfiguration platformConfiguration) {
    }

    public void setHeaderWriter(DataUploader.Listener headerWriter) {
        this.headerWriter = headerWriter;
    }

    public void setSentListener(SentListener sentListener) {
        this.sentListener = sentListener;
    }

    public void setStartedListener(StartedListener startedListener) {
        this.startedListener = startedListener;
    }

    public void setFinishedListener(FinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    public void send(Issue issue) {
        if (startedListener != null) {
            startedListener.onSendStarted(issue);
        }
        // Stays false if either POST throws; on success both the finished and the sent listeners
        // see true.
        boolean sent = false;
        try {
            request("/issue?id=" + issue.getId()).sendJson(JsonWriter.toString(issue));
            ImageAttachment image = issue.getImage();
            if (image != null && image.getFilePath() != null) {
                // The image goes only after the JSON POST returned, and an IOException here still
                // sends the issue down the failure path although its JSON was already posted.
                byte[] png = HttpRequest.readAll(new FileInputStream(new File(image.getFilePath())));
                request("/issue/image?id=" + issue.getId()).send("image/png", png);
            }
            // Reached only when every POST returned without an exception.
            issue.remove();
            sent = true;
        } catch (IOException e) {
            Logger.warn("send issue failed: ", e);
            // Only IOException is caught; any other exception skips both the save and the finished
            // listener.
            issue.setStatus(2);
            issue.save();
        }
        if (finishedListener != null) {
            finishedListener.onSendFinished(issue, sent);
        }
        if (sent && sentListener != null) {
            sentListener.onIssueSent();
        }
    }

    /**
     * Both the JSON and image paths are POSTed through DataUploader with the same header writer,
     * so they carry the same headers.
     */
    private HttpRequest request(String path) {
        return DataUploader.newRequest("POST", path, headerWriter);
    }
}
