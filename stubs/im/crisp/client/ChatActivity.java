// Stand-in for the Crisp support chat: a screen saying the chat is not available.
package im.crisp.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText("Support chat is not available in this build.");
        textView.setGravity(Gravity.CENTER);
        setContentView(textView);
    }
}
