// Stand-in for the fragment base class that DA_JoypleBilling extends under this (shrunk) name. No
// reachable registry serves it as a jar, so it hands everything on to the framework's
// android.app.Fragment, which Main adds through getFragmentManager().
package androidx.fragment.app;

public class c_2 extends android.app.Fragment {
}
