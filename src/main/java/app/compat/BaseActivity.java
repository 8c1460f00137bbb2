package app.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 应用内 Activity 的公共基类。
 */
public class BaseActivity extends AppCompatActivity {
}
