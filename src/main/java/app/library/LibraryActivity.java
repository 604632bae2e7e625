/*
 * Builds a bare FrameLayout as the screen and puts the library fragment into it on first creation.
 */
package app.library;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import payment.LibraryHost;

/** Hosts the library screen (LibraryHost). */
public class LibraryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        // Gives the container an id so the fragment transaction has a view to add into.
        root.setId(android.R.id.content + 1);
        setContentView(root);
        setTitle("Library");
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(root.getId(), new LibraryHost()).commitNow();
        }
    }
}
