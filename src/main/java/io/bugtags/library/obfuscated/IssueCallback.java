/*
 * Declares the one hook through which each newly built issue is handed over together with its
 * manager.
 */
package io.bugtags.library.obfuscated;

/**
 * Receives an issue built by createIssue, on the background thread.
 */
public interface IssueCallback {
    void onIssueCreated(IssueManager manager, Issue issue);
}
