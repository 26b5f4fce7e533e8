// Stand-in for androidx.appcompat.app.AppCompatActivity. The real class is served only as an AAR whose
// theme resources this build can't merge; the app uses nothing of it beyond the plain Activity it extends.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
