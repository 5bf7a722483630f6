/*
 * One recorded user step, turned into a single log line by appendTo. The time is formatted when it
 * is set, and how the rest is printed depends on the event type.
 */
package io.bugtags.library.obfuscated;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserStep {

    private String time;
    private String eventType;
    private String event;
    private String name;
    private String viewId;
    private String viewType;

    public void appendTo(StringBuilder sBuilder) {
        sBuilder.append(time);
        sBuilder.append(" ");
        // eventType must be set before appendTo runs, and an unknown type prints only the time and
        // a space. A tap with name "a.Main", event "click", viewId "ok" and viewType
        // "android.widget.Button" gives "<time> a.Main: Event:(click) ViewId:(ok)
        // Type:(android.widget.Button)".
        if (this.eventType.equals("tap")) {
            sBuilder.append(this.name);
            sBuilder.append(":");

            if (this.event != null) {
                sBuilder.append(" Event:(");
                sBuilder.append(this.event);
                sBuilder.append(")");
            }

            if (this.viewId != null) {
                sBuilder.append(" ViewId:(");
                sBuilder.append(this.viewId);
                sBuilder.append(")");
            } else {
                // Without a view id, the bare word " View" stands in its place.
                sBuilder.append(" View");
            }

            if (this.viewType != null) {
                sBuilder.append(" Type:(");
                sBuilder.append(this.viewType);
                sBuilder.append(")");
            }
        } else if (this.eventType.equals("resume")) {
            sBuilder.append(this.name);
            sBuilder.append(": onResumed");
        } else if (this.eventType.equals("pause")) {
            sBuilder.append(this.name);
            sBuilder.append(": onPaused");
        } else if (this.eventType.equals("bugtags")) {
            // This last type prints the name alone, with no lifecycle suffix.
            sBuilder.append(this.name);
        }
    }

    public UserStep setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    public UserStep setEvent(String event) {
        this.event = event;
        return this;
    }

    public UserStep setName(String name) {
        this.name = name;
        return this;
    }

    public UserStep setViewId(String viewId) {
        this.viewId = viewId;
        return this;
    }

    public UserStep setViewType(String viewType) {
        this.viewType = viewType;
        return this;
    }

    public UserStep setTime(long timestampMillis) {
        // Formatted at once, with a new formatter on each call; a step built without setTime
        // prints "null" as its time.
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                .format(new Date(timestampMillis));
        return this;
    }

}
