// Stand-in for the support library's android.support.v4.app.FragmentActivity (com.android.support,
// no longer served). Glide 3 names it in an overload and an instanceof test; nothing here is one.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
