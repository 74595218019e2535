package com.tornerex.j_feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tornerex.j_tube.R;

/**
 * Hands the typed feedback to an email app.
 */
public class J_FeedbackActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j_activity_feedback);
        final EditText text = findViewById(R.id.feedback_text);
        findViewById(R.id.send).setOnClickListener(v -> {
            String feedback = text.getText().toString().trim();
            if (TextUtils.isEmpty(feedback)) {
                Toast.makeText(this, "Please write your feedback first.", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback");
            email.putExtra(Intent.EXTRA_TEXT, feedback);
            startActivity(email);
        });
    }
}
