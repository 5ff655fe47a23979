/*
 * Shows one of four web documents chosen from a spinner. Each selection replaces the container's
 * fragment with a TermsFragment for that position, and the fragment loads the URL at the same
 * index of sectionUrls in a WebView with a transparent background.
 */
package com.valmetra.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valmetra.R;
import com.valmetra.api.ApiClient;

public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        Spinner typeSpinner = (Spinner) findViewById(R.id.spTermsType);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's first child is the view showing the current selection; it is
                // recolored white on each selection, and the null check covers the case where it
                // is not laid out yet.
                TextView textView = (TextView) parent.getChildAt(0);
                if (textView != null) textView.setTextColor(Color.WHITE);
                // replace keeps one fragment at a time; spinner positions must stay within 0 to 3
                // and in the same order as sectionUrls.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, TermsFragment.newInstance(position)).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return super.onSupportNavigateUp();
    }

    public static class TermsFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The index matches the spinner position: 0 usage agreement, 1 privacy policy, 2 location
         * agreement, 3 guide.
         */
        private static final String[] sectionUrls = {ApiClient.usageAgreementUrl,
                ApiClient.privacyPolicyUrl,
                ApiClient.locationAgreementUrl,
                ApiClient.guideUrl};
        private int sectionNumber;

        /**
         * The number goes into the arguments bundle so it survives when the fragment manager
         * recreates the fragment.
         */
        public static TermsFragment newInstance(int sectionNumber) {
            TermsFragment fragment = new TermsFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View rootView = inflater.inflate(R.layout.fragment_terms, container, false);
            WebView myWebView = (WebView) rootView.findViewById(R.id.webview);
            myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            myWebView.loadUrl(sectionUrls[sectionNumber]);
            myWebView.setBackgroundColor(Color.TRANSPARENT);

            return rootView;
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            if (getArguments() != null) {
                // Read in onCreate, before onCreateView uses it; without arguments it stays 0 and
                // the first URL loads.
                sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            }
        }
    }
}
