/*
 * Builds a one-button screen in code. Each tap on the button goes to the agent as a log line.
 * Every touch the window receives is shown to the agent before normal dispatch.
 */
package io.bugtags.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import io.bugtags.library.obfuscated.AgentHolder;

/**
 * Example host activity: one button, built in code, whose taps are logged through the agent.
 */
public class ExampleActivity extends Activity {
    /**
     * ExampleRun finds the button by this id, so the id set in onCreate and the lookup must stay
     * the same.
     */
    public static final int BUTTON_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setId(BUTTON_ID);
        button.setText("Tap me");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgentHolder.getAgent().log("button tapped");
            }
        });
        setContentView(button);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The agent sees every event first, including events that no view consumes. The return
        // value still comes from the normal dispatch, so touch handling is unchanged.
        AgentHolder.getAgent().onDispatchTouchEvent(this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
