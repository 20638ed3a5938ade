// Stand-in for the support library's android.support.v4.app.Fragment (com.android.support, no
// longer served). Glide 3 names it in an overload; nothing here is one.
package android.support.v4.app;

public class Fragment {
}
