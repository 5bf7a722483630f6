/*
 * IssueManager.createIssue passes each new issue's fresh bundle here to be filled.
 */
package io.bugtags.library.obfuscated;

public interface LogCollector {

    /**
     * 向logBundle中填充数据
     */
    void fillLogs(LogBundle logBundle);
}
