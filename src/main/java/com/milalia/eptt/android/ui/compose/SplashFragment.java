/*
 * Shows a splash screen with the app version and title lines, and tells the host activity on each
 * resume. The activity must implement SplashListener, which supplies the version name. The
 * listener is bound in onAttach and cleared in onDetach, and onViewCreated and onResume
 * dereference it without a check, so they rely on running between attach and detach.
 */
package com.milalia.eptt.android.ui.compose;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ids.LayoutIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.jcommon.Debugger;

public class SplashFragment extends Fragment {

    /**
     * Non-null only between onAttach and onDetach.
     */
    private SplashListener listener;


    public interface SplashListener {

        public String getVersionName();

        public void onFragmentAttached(Fragment fragment);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Debugger.i("SF", "onDestroyView: " + listener);
    }


    @Override
    public void onDetach() {
        Debugger.i("SF", "onDetach: " + listener);

        super.onDetach();

        listener = null;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (SplashListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SplashFragment.Listener");
        }

        Debugger.i("SF", "onAttach: " + listener);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Called on every resume, not just the first, so the activity is notified again after each
        // pause.
        listener.onFragmentAttached(this);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debugger.i("SF", "onCreate: " + savedInstanceState);

        super.onCreate(savedInstanceState);
    }

    /**
     * The version line tolerates a missing view, text view or version and then becomes "<version
     * label> <version>". The title branch uses root without a check, so it needs a view containing
     * titleText2 and titleText3 whenever app_name equals splash_company, ignoring case.
     */
    private void showVersion(String version) {
        View root = getView();

        TextView versionView = root != null ? (TextView) root.findViewById(ViewIds.Splash_Version_Number) : null;

        Debugger.i("SF", "init: " + versionView + ", " + version);

        if (versionView != null && version != null) {
            versionView.setText(getText(ResStrings.version) + " " + version);
        }

        // Hide the extra title lines when the app name equals the splash company name
        if (getString(ResStrings.app_name).equalsIgnoreCase(getString(ResStrings.splash_company))) {
            TextView companyText = (TextView) root.findViewById(ViewIds.titleText2);

            companyText.setVisibility(View.GONE);

            TextView gatewayText = (TextView) root.findViewById(ViewIds.titleText3);

            gatewayText.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debugger.i("SF", "onCreateView: " + listener + ", " + this);

        // attachToRoot is false; the fragment manager adds the inflated view to the container.
        return inflater.inflate(LayoutIds.splash_frag, container, false);
    }


    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Runs after the view is created, so showVersion can reach the new layout through
        // getView().
        showVersion(listener.getVersionName());
    }
}
