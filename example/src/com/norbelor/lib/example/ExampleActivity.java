/*
 * Defines the example app's activity and its one fragment, whose content view is a centred
 * TextView built in code rather than taken from a layout.
 */
package com.norbelor.lib.example;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.norbelor.lib.activity.TitlelessFragmentActivity;
import com.norbelor.lib.fragment.BaseFragment;

/**
 * The whole host: the manifest names HelloFragment, and TitlelessFragmentActivity puts it in
 * R.id.fragment_container.
 */
public class ExampleActivity extends TitlelessFragmentActivity {

    /**
     * Public and static with the implicit no-argument constructor, as Android needs in order to
     * recreate a fragment from its class name.
     */
    public static class HelloFragment extends BaseFragment {
        @Override
        protected int getLayoutResId() {
            return 0;
        }

        @Override
        protected View getContentView() {
            TextView text = new TextView(getActivity());
            text.setGravity(Gravity.CENTER);
            text.setText("Hello from the example");
            return text;
        }
    }
}
