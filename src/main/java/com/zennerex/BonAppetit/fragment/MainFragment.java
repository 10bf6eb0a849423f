/*
 * Base fragment with two per-instance flags, withBottomBar (default true) and withRotationScreen
 * (default false), which other code reads and changes through the getters and setters. The two
 * lifecycle overrides only call the superclass.
 */
package com.zennerex.BonAppetit.fragment;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

public class MainFragment extends Fragment {

	protected boolean withBottomBar = true;

	protected boolean withRotationScreen = false;


	@Override
	public void onDetach() {
		super.onDetach();

	}

	public boolean isWithBottomBar() {
		return withBottomBar;
	}

	public void setWithBottomBar(boolean withBottomBar) {
		this.withBottomBar = withBottomBar;
	}

	public boolean isWithRotationScreen() {
		return withRotationScreen;
	}

	public void setWithRotationScreen(boolean withRotationScreen) {
		this.withRotationScreen = withRotationScreen;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}





}
