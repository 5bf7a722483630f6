/*
 * Resends issues kept on disk in one folder. The constructor creates the folder; if it still does
 * not exist, the path is cleared and both resend methods only log a warning. Each resend runs on
 * BackgroundExecutor and loads every entry in the folder as an Issue, drops an image attachment
 * whose file is gone, resets the status to 0 and hands the issue to the sender. resendAll does
 * this for every entry, and resendFailed only for entries saved with status 2, which IssueManager
 * sets when the network is not ready.
 */
package io.bugtags.library.obfuscated;

import android.text.TextUtils;

import java.io.File;

/**
 * Issue 存储并对其进行再次发送
 */
public class IssueStorage {
    private String issueDir;

    private IssueSender issueSender;

    public void setIssueSender(IssueSender issueSender) {
        this.issueSender = issueSender;
    }

    public IssueStorage(String issueDirPrefix) {
        this.issueDir = issueDirPrefix;

        File dir = new File(this.issueDir);
        //创建文件夹，如果文件夹存在不会重复创建
        dir.mkdirs();
        // mkdirs returns false both when creation fails and when the folder already exists, so the
        // code checks exists() instead of its result.
        if (!dir.exists()) {
            Logger.error("Prepare issue storage failed");
            this.issueDir = null;
        }
    }

    public void resendAll() {
        if (this.issueDir == null) {
            Logger.warn("Issue storage resendAll failed, dir == null");
            return;
        }

        Logger.debug("resendAll:");

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File top = new File(issueDir);

                if (top.exists() && top.isDirectory()) {
                    // listFiles returns null when the path is not a directory or an I/O error
                    // occurs, so an empty or unreadable folder sends nothing.
                    File[] files = top.listFiles();
                    if (files != null && files.length > 0) {

                        for (File file : files) {
                            Issue issue = new Issue();
                            try {
                                issue.load(file);
                                // The status is reset to 0 whatever it was when the issue was
                                // saved.
                                issue.setStatus(0);

                                Logger.debug("send legacy:", issue);

                                // Done before sending, so the sender never gets an attachment
                                // whose file was deleted.
                                removeMissingImage(issue);

                                if (issueSender != null) {
                                    issueSender.send(issue);
                                }

                            } catch (Exception e) {
                                // issue.remove is called for an entry that fails to load or send,
                                // and the loop goes on with the next file.
                                e.printStackTrace();
                                Logger.warn("error detected, delete issue in file:", file);
                                issue.remove();
                            }
                        }
                    }
                } else {
                    Logger.warn("issue dir not exist!");
                }

            }
        });

    }

    private void removeMissingImage(Issue issue) {
        ImageAttachment attachment = issue.getImage();
        if (attachment == null) return;
        String filePath = attachment.getFilePath();

        // A null or empty path leaves the attachment as it is; only a set path whose file no
        // longer exists clears it, for example "/sdcard/shot.png" deleted after saving.
        if (!TextUtils.isEmpty(filePath) && !(new File(filePath)).exists()) {
            Logger.verbose("remove image from issue");
            issue.setImage(null);
        }
    }

    public void resendFailed() {
        if (this.issueDir == null) {
            Logger.warn("Issue storage resendAll failed, dir == null");
            return;
        }

        Logger.debug("try resend:");

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File top = new File(issueDir);

                if (top.exists() && top.isDirectory()) {
                    File[] files = top.listFiles();
                    if (files != null && files.length > 0) {

                        for (File file : files) {
                            Issue issue = new Issue();
                            try {
                                issue.load(file);

                                Logger.debug("status:", issue.getStatus());

                                // Only issues that IssueManager stored while offline, marked with
                                // status 2, are resent; other entries are loaded and left
                                // untouched.
                                if (issue.getStatus() == 2) {
                                    issue.setStatus(0);
                                    removeMissingImage(issue);

                                    Logger.debug("send legacy error:", issue);

                                    if (issueSender != null) {
                                        issueSender.send(issue);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.warn("error detected, delete issue in file:", file);
                                issue.remove();
                            }
                        }
                    }
                } else {
                    Logger.warn("issue dir not exist!");
                }

            }
        });

    }
}
