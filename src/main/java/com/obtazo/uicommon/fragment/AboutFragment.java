/*
 * Shows an app's icon, name and version. newInstance stores them in the arguments bundle, and
 * onCreateView reads them back into the fragment_about layout, putting the version through the
 * common_about_version format string. Keeping them in the arguments lets Android restore them when
 * it re-creates the fragment.
 */
package com.obtazo.uicommon.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtazo.commonandroid.R;

/**
 * Shows an app's icon, name and version.
 */
public class AboutFragment extends Fragment {
    private static final String ARG_ICON = "icon";
    private static final String ARG_APP_NAME = "app name";
    private static final String ARG_VERSION = "version";

    /**
     * Implemented by the activities that host this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Create the fragment through this method. One built with the bare constructor has no
     * arguments for onCreateView to read.
     */
    public static AboutFragment newInstance(int icon, String appName, String version) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ICON, icon);
        args.putString(ARG_APP_NAME, appName);
        args.putString(ARG_VERSION, version);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // This is non-null only for fragments created by newInstance.
        Bundle args = getArguments();
        ((ImageView) view.findViewById(R.id.about_icon)).setImageResource(args.getInt(ARG_ICON));
        ((TextView) view.findViewById(R.id.about_app_name)).setText(args.getString(ARG_APP_NAME));
        ((TextView) view.findViewById(R.id.about_version))
                .setText(getString(R.string.common_about_version, args.getString(ARG_VERSION)));
        // Returned as the fragment's root view; it is not yet attached, since inflate was called
        // with attachToRoot false.
        return view;
    }
}
