// Stand-in for the LiveChat in-app chat library's chat window, which no registry this project
// reaches serves. It only shows what the app started it with.
package com.livechatinc.inappchat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatWindowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Licence: " + getIntent().getStringExtra("KEY_LICENCE_NUMBER")
                + "\nGroup: " + getIntent().getStringExtra("KEY_GROUP_ID")
                + "\nVisitor: " + getIntent().getStringExtra("KEY_VISITOR_NAME"));
        // Only shows the extras as text; the library's activity opens the chat.
        setContentView(text);
    }
}
