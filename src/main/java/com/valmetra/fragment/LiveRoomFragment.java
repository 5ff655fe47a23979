/*
 * Offers three tiles that each ask the host MainActivity to open a video search with a fixed
 * argument: 0 for the all tile, 1 for male and 2 for female. The listeners are wired on each view
 * creation. The activity reference is cast here too, so the fragment works only inside
 * MainActivity.
 */
package com.valmetra.fragment;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.activity.MainActivity;

public class LiveRoomFragment extends Fragment {

	MyApplication application;

	MainActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_live_room2, container, false);

		application = (MyApplication) getActivity().getApplicationContext();

		// Must be set before any tile is clicked, because every listener calls through it.
		activity = (MainActivity) getActivity();

		initViews(view);

		return view;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void initViews(View view) {

		Context context = view.getContext();

		view.findViewById(R.id.ll_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.openVideoSearch(0);
			}
		});

		view.findViewById(R.id.ll_male).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.openVideoSearch(1);
			}
		});

		view.findViewById(R.id.ll_female).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.openVideoSearch(2);
			}
		});

	}

}
