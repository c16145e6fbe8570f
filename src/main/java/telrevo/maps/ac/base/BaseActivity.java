package telrevo.maps.ac.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Empty AppCompatActivity subclass that adds no behaviour of its own.
 */
public class BaseActivity extends AppCompatActivity {
}
