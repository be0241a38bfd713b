/*
 * Shows a SpecPlot bound to the application's values, with views inflated through AutoScaleFactory
 * so they are scaled to this fragment's share of the screen. While resumed it is registered for
 * measurement and reference changes and redraws on each one. The options menu toggles which
 * sources are plotted, each by its ValSrc ordinal.
 */
package com.alrinor.colormeter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.alrinor.colormeter.CMA.ValSrc;

/* The spectrum plot: the spectra of the measurement and of the enabled */
/* references. It follows new measurements; its menu chooses the sources. */
public class SpecPlotFrag extends SplitFragment implements CMA.MeasRefsChange {
	private static final String TAG = "SpecPlotFrag";
	private static final int loglev = 0;
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private CMA mApp;
	private SpecPlot mPlot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mApp = (CMA)getActivity().getApplication();
		// The wrapped inflater scales views as they are inflated; doneLayoutInflator is called
		// right after inflating.
		LayoutInflater infl = AutoScaleFactory.getLayoutInflater(inflater, this);
		View view = infl.inflate(R.layout.specplot_lo, container, false);
		AutoScaleFactory.doneLayoutInflator(infl);

		mPlot = (SpecPlot)view.findViewById(R.id.specplot_vw);
		mPlot.init(this, mApp.val);
		// Saved plot state is restored after init, so it applies to a plot already bound to its
		// values.
		mPlot.restoreInstanceState(savedInstanceState);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mApp.registerCallback(this);
		// Redrawing on resume picks up changes made while paused, when no callbacks arrive.
		mPlot.updateVal();
	}

	@Override
	public void onPause() {
		super.onPause();
		mApp.unregisterCallback(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mPlot is null if the view was never created.
		if (mPlot != null)
			mPlot.saveInstanceState(outState);
	}

	@Override
	public void measRefsChanged(CMA cma, int flags) {
		Logd(1, "measRefsChanged 0x%x", flags);
		// The flags are only logged; any change redraws the whole plot.
		mPlot.updateVal();
	}

	/* Menu: which sources are plotted. The item ids of the colour references are Menu.FIRST + ordinal. */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.spec_menu, menu);
		SubMenu refs = menu.findItem(R.id.spec_options).getSubMenu();
		// Item ids are Menu.FIRST + ordinal and their order is the ordinal, which lets
		// onOptionsItemSelected map an id straight back to an ordinal.
		for (int i = ValSrc.pstart; i < ValSrc.pend; i++)
			refs.add(0, Menu.FIRST + i, i, ValSrc.get(i).toShortString()).setCheckable(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.spec_measure).setChecked(mPlot.getPlotEn(ValSrc.MEAS.o()));
		menu.findItem(R.id.spec_ref).setChecked(mPlot.getPlotEn(ValSrc.MREF.o()));
		for (int i = ValSrc.pstart; i < ValSrc.pend; i++)
			menu.findItem(Menu.FIRST + i).setChecked(mPlot.getPlotEn(i));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		int ord = -1;
		if (id == R.id.spec_measure)
			ord = ValSrc.MEAS.o();
		else if (id == R.id.spec_ref)
			ord = ValSrc.MREF.o();
		else if (id >= Menu.FIRST + ValSrc.pstart && id < Menu.FIRST + ValSrc.pend)
			ord = id - Menu.FIRST;
		// Returning false leaves items that aren't plot sources to other handlers.
		if (ord < 0)
			return false;
		mPlot.setPlotEn(ord, !mPlot.getPlotEn(ord));
		return true;
	}
}
