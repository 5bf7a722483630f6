/*
 * Builds issues and passes them to storage and the sender. createIssue gathers a new id, the
 * session token, device info, logs from the LogCollector and a timestamped folder; the public
 * entry points then add content, a crash log or a screenshot, and save or send the issue. All
 * entry points except onCrash do their work on BackgroundExecutor, while onCrash runs on the
 * crashing thread as a CrashListener. Collaborators are supplied through setters after
 * construction, and each one left unset is skipped.
 */
package io.bugtags.library.obfuscated;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class IssueManager implements CrashListener {

    public static interface IssueCreateListener {
        void onIssueCreate();
    }

    private String issueDir;
    private PlatformConfiguration platformConfiguration;


    private DeviceInfo deviceInfo;
    private LogCollector logCollector;
    private IssueCreateListener issueCreateListener;
    private AppendixHandler appendixHandler;
    private IssueSender issueSender;

    public IssueManager(PlatformConfiguration platformConfiguration, DeviceInfo deviceInfo, String issueDirPrefix) {
        this.platformConfiguration = platformConfiguration;
        this.deviceInfo = deviceInfo;
        this.issueDir = issueDirPrefix;
    }

    public void setLogCollector(LogCollector logCollector) {
        this.logCollector = logCollector;
    }

    public void setIssueCreateListener(IssueCreateListener issueCreateListener) {
        this.issueCreateListener = issueCreateListener;
    }

    public void setAppendixHandler(AppendixHandler appendixHandler) {
        this.appendixHandler = appendixHandler;
    }

    public void setIssueSender(IssueSender issueSender) {
        this.issueSender = issueSender;
    }

    private String buildIssueDir() {
        // A prefix "/data/issues" at millisecond 123456 gives "/data/issues/123456".
        return String.format(Locale.getDefault(), "%s/%d", issueDir, System.currentTimeMillis());
    }

    public void sendAsync(final Issue issue) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendIssue(issue);
            }
        });
    }

    public void createIssueAsync(final int type, final IssueCallback callback) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The new issue is neither saved nor sent here; the callback receives it and can
                // pass it to sendAsync.
                Issue issue = createIssue(type);

                Logger.verbose("build issue async succeed:", issue);

                if (callback != null) {
                    callback.onIssueCreated(IssueManager.this, issue);
                }
            }
        });
    }

    public void submitFeedback(final String content) {
        if (content == null) {
            Logger.warn("Feedback content should not be null!");
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Feedback uses type 4 and carries the text as its content; null text was already
                // rejected on the calling thread.
                Issue issue = createIssue(4);
                issue.setContent(content);
                sendIssue(issue);
            }
        });
    }

    public void submitException(final Throwable throwable) {
        if (throwable == null) {
            Logger.warn("Exception content should not be null!");
            return;
        }

        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Issue issue = createIssue(3);
                    // Set after createIssue, so a LogCollector that calls LogBundle.setLogs, which
                    // installs an empty crash log, cannot overwrite it.
                    issue.getLogBundle().setCrashLog(new ExceptionInfo(throwable));
                    sendIssue(issue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Runs synchronously on the crashing thread before CrashHandler moves on to the previous
     * handler; every Exception is caught so that a reporting failure never breaks that chain.
     */
    @Override
    public void onCrash(Thread thread, final Throwable throwable) {
        try {
            final Issue issue = createIssue(3);
            Logger.verbose("mExceptionAppendixHandler:", appendixHandler);

            // With crash screenshots enabled and a handler set, the issue is finished inside the
            // callback; otherwise the crash log is attached and the issue is sent at once.
            if (platformConfiguration.isCrashWithScreenshot() && appendixHandler != null) {
                appendixHandler.attachAppendix(new ScreenshotTaker.ScreenshotCallback() {
                    @Override
                    public void onScreenshotTaken(String filePath) {
                        Logger.debug("filePath:", filePath);

                        boolean hasAppendix = false;

                        if (filePath != null && new File(filePath).exists()) {
                            ImageAttachment attachment = new ImageAttachment();
                            attachment.setFilePath(filePath);
                            issue.setImage(attachment);
                            hasAppendix = true;
                        }

                        issue.getLogBundle().setCrashLog(new ExceptionInfo(throwable));

                        // An issue with a screenshot is only saved, which leaves it on disk for
                        // IssueStorage to resend; without one it goes through sendIssue.
                        if (hasAppendix) {
                            issue.save();
                        } else {
                            sendIssue(issue);
                        }
                    }

                });
            } else {
                issue.getLogBundle().setCrashLog(new ExceptionInfo(throwable));
                sendIssue(issue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Issue createIssue(int type) {


        try {
            Logger.verbose("pid:" + Thread.currentThread(), issueCreateListener);
            // Listener failures are caught and printed, so they never stop the issue from being
            // built.
            if (issueCreateListener != null) {
                issueCreateListener.onIssueCreate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Issue newIssue = new Issue();

        // - 生成标识符
        newIssue.setId(newIssueId());
        newIssue.setType(type);

        // - 记录Token
        newIssue.setToken(Session.getToken());

        // - 填充设备信息
        this.deviceInfo.collect(platformConfiguration.getApplication());
        // The same DeviceInfo object, refreshed by collect just above, is given to every issue
        // this manager creates.
        newIssue.setDeviceInfo(this.deviceInfo);

        // 填充日志
        LogBundle logBundle = new LogBundle();
        // Each issue gets its own new bundle; with no collector set, its logs stay unset.
        if (this.logCollector != null) {
            this.logCollector.fillLogs(logBundle);
        }


        newIssue.setLogBundle(logBundle);

        // - 赋值文件存放位置
        newIssue.setDir(buildIssueDir());

        return newIssue;
    }

    private String newIssueId() {
        // Gives ids made of "android_" followed by a random UUID.
        return String.format("%s_%s", "android", UUID.randomUUID().toString());
    }

    private void sendIssue(final Issue issue) {
        try {
            boolean reachable = AgentHolder.getAgent().isNetworkReady();

            // When the network is not ready the issue is stored with status 2, which
            // IssueStorage.resendFailed later selects and resends.
            if (!reachable) {
                Logger.debug("Bugtags", " reachability not qualified to send!");
                issue.setStatus(2);
                issue.save();
                return;
            }

            // 写入稳定存储
            issue.save();

            // 发送
            if (this.issueSender != null) {
                // The issue was saved just before this call, so it is already on disk when the
                // sender gets it, and resendAll can pick it up again.
                issueSender.send(issue);
            }
        } catch (Exception e) {
            // On any failure while checking, saving or sending, the issue is removed instead of
            // being kept for a later resend.
            issue.remove();
            e.printStackTrace();
        }
    }

}
