/*
 * Inflates the invite layout and, once the host activity exists, makes the invite button open
 * WebActivity on a fixed invite page with sharing turned on.
 */
package com.weltador.main;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * 邀请好友
 */
public class InviteFragment extends Fragment {
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_invite, container, false);
		return mView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The button is looked up through the activity rather than mView, so this runs in
		// onActivityCreated, after onCreateView has supplied the layout.
		Button btn_invite_friend = (Button) getActivity().findViewById(R.id.btn_invite_friend);
		btn_invite_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), WebActivity.class);
				// doAction "goUrl", sTitle, sUrl and bShare "share" are the extras handed to
				// WebActivity for loading the page with sharing.
				intent.putExtra("doAction", "goUrl");
				intent.putExtra("sTitle", "邀请");
				intent.putExtra("sUrl", "http://www.wedding-app.example/index.php?app=phone&act=invite");
				intent.putExtra("bShare", "share");
				startActivity(intent);
			}
		});
	}
}
