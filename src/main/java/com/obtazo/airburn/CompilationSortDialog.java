/*
 * Shows a single-choice list of four sort orders and preselects the one that matches
 * CompilationFragment's static sortType. A tap dismisses the dialog, stores the position and
 * direction in Setting, and asks the CompilationFragment in the pager layout to re-sort. Tapping
 * the current order flips the direction; any other order starts ascending. The width is 90% of the
 * screen, capped at MAX_WIDTH pixels.
 */
package com.obtazo.airburn;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class CompilationSortDialog extends DialogFragment {
	/**
	 * Pixel cap on the dialog width.
	 */
	final private int MAX_WIDTH = 1000;
   
    private String[] sortString;
    private CompilationFragment.SORT_TYPE[] typeList;
    private Compilation.FolderNode currFolder;
    private int lastIndex = 0;

    /**
     * Factory that stores the folder on the new instance.
     */
    public static CompilationSortDialog CreateInstance(Compilation.FolderNode currFolder) {
    	CompilationSortDialog dialog = new CompilationSortDialog();
        dialog.currFolder = currFolder;
    	return dialog;
    }
    
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	final LayoutInflater inflater  = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.compilation_sort_dialog, null);

        // Built once per instance. The positions in sortString and typeList must match each other,
        // the switch in onSort and the index stored by Setting.setSortType.
        if (sortString == null) {
            sortString = new String[] {
                    getActivity().getString(R.string.sort_by_alpha),
                    getActivity().getString(R.string.sort_by_time),
                    getActivity().getString(R.string.sort_by_type),
                    getActivity().getString(R.string.sort_by_size)};
        }

        if (typeList == null) {
            typeList = new CompilationFragment.SORT_TYPE[] {
                    CompilationFragment.SORT_TYPE.sort_by_alpha,
                    CompilationFragment.SORT_TYPE.sort_by_time,
                    CompilationFragment.SORT_TYPE.sort_by_type,
                    CompilationFragment.SORT_TYPE.sort_by_size};
        }

        ArrayAdapter adpFilter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_single_choice, sortString);
        ListView list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(adpFilter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
            dismiss();
            onSort(pos);
            }

        });


    	// Stays 0 (alphabetical) when the current sortType is not in typeList; onSort compares
    	// against it to decide the direction.
    	lastIndex = 0;
    	for (int i = 0; i < typeList.length; ++i) {
    		if (typeList[i] == CompilationFragment.sortType) {
    			lastIndex = i;
    			break;
    		}
    	}
    	list.setItemChecked(lastIndex, true);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
    	// For example, a 1440 px wide screen gives 1296, which is capped to 1000; a 720 px screen
    	// gives 648.
    	int width = ((metrics.widthPixels * 90/100) > MAX_WIDTH) ? MAX_WIDTH : metrics.widthPixels * 90/100;

        Dialog dialog = new Dialog(getActivity(), R.style.customDialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(v, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        return dialog;
    }

    /**
     * Maps the tapped position to a sort type; any position outside 0 to 3 keeps alphabetical.
     */
    private void onSort(int pos) {
        CompilationFragment.SORT_TYPE type = CompilationFragment.SORT_TYPE.sort_by_alpha;
        switch (pos) {
            case 0:
                type = CompilationFragment.SORT_TYPE.sort_by_alpha;
                break;

            case 1:
                type = CompilationFragment.SORT_TYPE.sort_by_time;
                break;

            case 2:
                type = CompilationFragment.SORT_TYPE.sort_by_type;
                break;

            case 3:
                type = CompilationFragment.SORT_TYPE.sort_by_size;
                break;
        }

        // Selecting the current sort again toggles the direction
        boolean sortAsc = (lastIndex == pos) ? !CompilationFragment.asc : true;
        // Setting stores the list position, not the enum value.
        Setting.setSortType(pos);
        Setting.setSortAsc(sortAsc);
        // Assumes the fragment in R.id.pagerlayout is a CompilationFragment; the cast fails
        // otherwise.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ((CompilationFragment)fm.findFragmentById(R.id.pagerlayout)).onSort(type, sortAsc);
    }
}
