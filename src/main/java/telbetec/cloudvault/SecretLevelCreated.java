/*
 * Shows a fixed notice under a toolbar; its only behaviour is an up arrow that closes the screen,
 * offered only when the launching intent's FROM extra is "nav".
 */
package telbetec.cloudvault;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Tells the user that the secret level already exists (opened from the dashboard, FROM "nav").
 */
public class SecretLevelCreated extends AppCompatActivity {

    /**
     * Null when the intent carries no FROM extra, which hides the up arrow.
     */
    String from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_level_created);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        from = getIntent().getStringExtra("FROM");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Secret Level");
            // Calling equals on the literal makes a null from give false rather than throw.
            getSupportActionBar().setDisplayHomeAsUpEnabled("nav".equals(from));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this activity; no parent screen is started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
