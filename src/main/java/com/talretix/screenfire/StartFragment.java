/*
 * Declares an empty support-library fragment with no layout or behaviour.
 */
package com.talretix.screenfire;

import android.support.v4.app.Fragment;

public class StartFragment extends Fragment {
}
