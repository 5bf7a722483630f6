package io.bugtags.library.obfuscated;

public class UiController implements AppendixHandler, IssueSender.StartedListener, IssueSender.FinishedListener {
    public UiController(UiConfiguration uiConfiguration) {
    }

    public void onStart(PlatformConfiguration platformConfiguration) {
    }

    public void setInvocationEvent(int event, boolean vehemently) {
    }

    public void setUserIdentifier(String identifier) {
    }

    @Override
    public void attachAppendix(ScreenshotTaker.ScreenshotCallback listener) {
    }

    @Override
    public void onSendStarted(Issue issue) {
    }

    @Override
    public void onSendFinished(Issue issue, boolean sent) {
    }
}
