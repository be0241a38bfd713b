/*
 * Keeps the app's settings in one SharedPreferences file and lets the user store, load, rename and
 * delete named copies of them. The constructor reads the install, EULA and demo flags and
 * AppConfig's own settings. Other screens register as PrefSync owners, so that loadConfigById()
 * can reactivate them and saveConfigById() can first make them write their current values. A load
 * clears every owner's plain keys and copies the prefixed keys back over them; a save copies the
 * other way. PK_UNCHANGED records whether the plain keys still match the chosen configuration, and
 * the dialogs reach all of this through mOuter.
 */
package com.alrinor.colormeter;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

/* The app's settings, its named configurations and the demo state. */
/* Every setting lives in the SharedPreferences file aoPrefRoot. */
/* A named configuration holds copies of the settings keys under the prefix "Config_<id>_". */
public class AppConfig {
	private static final String TAG = "AppConfig";
	private static final int loglev = 0;
	/**
	 * The message is formatted only when lev is at or below loglev; with loglev 0, the level-1
	 * calls in this class produce no output and skip the String.format work.
	 */
	private static final void Logd(int lev, String msgFormat, Object... args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	public enum RepeatMode {
		SINGLE,
		CONTINUOUS
	}

	/* A named configuration. Id 0 is the reference configuration (the factory settings). */
	public static class Config {
		private int id;
		private String name;

		Config(int pid, String pname) {
			id = pid;
			name = pname;
		}

		public int getId() {
			return id;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public String aoPrefRoot = "ColorMeter";	// SharedPreferences file
	public boolean aoIsDemo;			// The installed product is the demo
	public boolean aoIsLC;				// The installed product is licence checked
	public boolean aoFreshInstall;		// First run, until installedOK()
	public boolean aoEULAchange;		// The EULA differs from the one agreed
	public boolean aoDemoTimeout;		// The demo period has passed
	public boolean aoSplitScreen;		// Split screen in landscape
	public boolean aoNonAdaptive;		// Non-adaptive measurement

	/**
	 * 30 × 24 × 3600 × 1000 = 2,592,000,000, which is above Integer.MAX_VALUE, so the L suffixes
	 * are needed to keep the product in long arithmetic.
	 */
	private static final long DEMO_PERIOD_MS = 30L * 24L * 3600L * 1000L;

	// Keys that no configuration holds
	private static final String PK_FIRSTRUN = "FirstRunTime";
	private static final String PK_INSTALLED = "InstalledOK";
	private static final String PK_DEMOTIMEOUT = "DemoTimedOut";
	private static final String PK_EULA_V = "EulaVersion";
	private static final String PK_UNCHANGED = "ConfigUnchanged";
	private static final String PK_LASTID = "ConfigLastId";
	private static final String PK_CONFNAME = "ConfigName_";

	// AppConfig's own settings
	private static final String PK_REPEAT = "AppRepeatMode";
	private static final String PK_NONADAPTIVE = "AppNonAdaptive";
	private static final String PK_SPLITSCREEN = "AppSplitScreen";

	private CMA mApp;
	private SharedPreferences mPrefs;
	private ArrayList<PrefSync> mPrefSyncs = new ArrayList<PrefSync>();
	private RepeatMode mRepeatMode;

	public AppConfig(CMA app) {
		mApp = app;
		mPrefs = app.getSharedPreferences(aoPrefRoot, Context.MODE_PRIVATE);

		// The demo is told apart only by its package name; every other package is treated as
		// licence checked.
		aoIsDemo = app.getPackageName().equals("com.alrinor.colormeterdemo");
		aoIsLC = !aoIsDemo;

		// Written once, on the first launch, and never changed afterwards, so checkDemoTimeout()
		// always measures from that first run; commit() writes synchronously before the flags
		// below are read.
		if (!mPrefs.contains(PK_FIRSTRUN))
			mPrefs.edit().putLong(PK_FIRSTRUN, System.currentTimeMillis()).commit();
		// Stays true across launches until installedOK() stores PK_INSTALLED.
		aoFreshInstall = !mPrefs.getBoolean(PK_INSTALLED, false);
		// True whenever the stored EULA version differs from the current one, including when none
		// has been stored yet; eulaOK() clears it.
		aoEULAchange = !mPrefs.getString(PK_EULA_V, "").equals(AcpDialog.getEula_v(app));
		aoDemoTimeout = mPrefs.getBoolean(PK_DEMOTIMEOUT, false);
		getOwnConfig();
	}

	private void getOwnConfig() {
		// The repeat mode is stored as its enum ordinal, so the stored number picks a mode by
		// position: reordering RepeatMode would change which mode saved settings and
		// configurations load.
		mRepeatMode = RepeatMode.values()[mPrefs.getInt(PK_REPEAT, RepeatMode.SINGLE.ordinal())];
		aoNonAdaptive = mPrefs.getBoolean(PK_NONADAPTIVE, false);
		aoSplitScreen = mPrefs.getBoolean(PK_SPLITSCREEN, false);
	}

	/* ------------------------------------------------ */
	/* Installation, EULA and demo period */

	public void installedOK() {
		aoFreshInstall = false;
		mPrefs.edit().putBoolean(PK_INSTALLED, true).commit();
	}

	public void eulaOK() {
		aoEULAchange = false;
		mPrefs.edit().putString(PK_EULA_V, AcpDialog.getEula_v(mApp)).commit();
	}

	/* Once the demo period since the first run has passed, the demo stays ended */
	public void checkDemoTimeout() {
		// Example: with the first run at time T, a check at T plus 31 days finds an elapsed time
		// above DEMO_PERIOD_MS, so the flag is set and persisted. Later checks skip the arithmetic
		// because aoDemoTimeout is already true, and the full product never times out because
		// aoIsDemo is false.
		if (aoIsDemo && !aoDemoTimeout
		 && System.currentTimeMillis() - mPrefs.getLong(PK_FIRSTRUN, 0) > DEMO_PERIOD_MS) {
			Logd(1, "Demo has timed out");
			aoDemoTimeout = true;
			mPrefs.edit().putBoolean(PK_DEMOTIMEOUT, true).commit();
		}
	}

	/* ------------------------------------------------ */
	/* Settings */

	public RepeatMode getRepeatMode() {
		return mRepeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		mRepeatMode = mode;
		mPrefs.edit().putInt(PK_REPEAT, mode.ordinal()).commit();
		prefChanged();
	}

	/* Set non-adaptive measurement, and say which way it went */
	public void changeNonAdaptiveSetting(View v, boolean nonadaptive) {
		aoNonAdaptive = nonadaptive;
		mPrefs.edit().putBoolean(PK_NONADAPTIVE, nonadaptive).commit();
		prefChanged();
		// The open instrument is switched at once; CIL.scanUSB() applies the stored value only
		// when an instrument is opened.
		mApp.mInst.setNonAdaptive(nonadaptive);
		Toasti.makeText(v, nonadaptive ? "Non-adaptive measurement is on"
		                               : "Non-adaptive measurement is off", Toast.LENGTH_SHORT).show();
	}

	/* ------------------------------------------------ */
	/* Registry of the settings owners */

	/* Add an owner, and activate its settings at once */
	public void registerPrefSync(PrefSync ps) {
		// A repeated registration adds no duplicate but still calls activateConfig(), so an owner
		// that registers again reloads its settings.
		if (!mPrefSyncs.contains(ps))
			mPrefSyncs.add(ps);
		ps.activateConfig();
	}

	public void deregisterPrefSync(PrefSync ps) {
		mPrefSyncs.remove(ps);
	}

	/* Have every owner write its settings */
	public void syncAppConfig() {
		// Owners are asked in registration order.
		for (int i = 0; i < mPrefSyncs.size(); i++)
			mPrefSyncs.get(i).syncConfig();
	}

	/* The settings no longer match the chosen configuration */
	public void prefChanged() {
		// Any setting change clears it. In this class only loadConfigById() and saveConfigById()
		// set it back to true; when the key is absent, getCurrUnchanged() reads true.
		mPrefs.edit().putBoolean(PK_UNCHANGED, false).commit();
	}

	public boolean getCurrUnchanged() {
		return mPrefs.getBoolean(PK_UNCHANGED, true);
	}

	/* ------------------------------------------------ */
	/* Named configurations */

	public int getLastSyncId() {
		return mPrefs.getInt(PK_LASTID, 0);
	}

	/* Remember the configuration at index ix of createConfigArray() as the chosen one */
	public void setSelectionIndex(int ix) {
		// ix indexes the same list the dialog shows: the reference at 0, then the saved ids in
		// ascending order. Example: with configurations 0, 2 and 5, ix 2 stores id 5.
		mPrefs.edit().putInt(PK_LASTID, createConfigArray(mPrefs).get(ix).getId()).commit();
	}

	/**
	 * Rebuilt from the stored keys on every call, so it reflects the latest additions and
	 * deletions; the reference entry is added first and never has a key of its own.
	 */
	public static ArrayList<Config> createConfigArray(SharedPreferences prefs) {
		ArrayList<Config> list = new ArrayList<Config>();
		list.add(new Config(0, "Reference"));
		ArrayList<Integer> ids = new ArrayList<Integer>();
		// String.matches needs the whole key to match, so only ConfigName_ followed by nothing but
		// digits is taken, and those digits give the id.
		for (String key : findKeys(prefs, PK_CONFNAME + "[0-9]+"))
			ids.add(Integer.parseInt(key.substring(PK_CONFNAME.length())));
		// Sorted as integers, so id 10 follows id 2 rather than coming before it as text would.
		java.util.Collections.sort(ids);
		for (int id : ids)
			list.add(new Config(id, prefs.getString(PK_CONFNAME + id, "")));
		return list;
	}

	/**
	 * The trailing underscore keeps ids apart when keys are matched: Config_1_ is not a prefix of
	 * Config_12_.
	 */
	private static String prefix(int id) {
		return "Config_" + id + "_";
	}

	/* Copy every owner's settings from the keys under src to those under dst */
	private void copyAll(String dst, String src) {
		// Every settings owner must be listed here and in loadConfigById(); an owner left out
		// would keep its current values across a load and be missed by a save.
		CMA.copyConfig(mPrefs, dst, src);
		ColorMeterActivity.copyConfig(mPrefs, dst, src);
		MeasureFrag.copyConfig(mPrefs, dst, src);
		SpecPlot.copyConfig(mPrefs, dst, src);
		SortMeasList.copyConfig(mPrefs, dst, src);
		// AppConfig's own keys use the helpers below, which remove the destination key when the
		// source key is absent, so a missing setting stays missing rather than keeping an older
		// value.
		copyInt(mPrefs, dst, src, PK_REPEAT);
		copyBoolean(mPrefs, dst, src, PK_NONADAPTIVE);
		copyBoolean(mPrefs, dst, src, PK_SPLITSCREEN);
	}

	/* Replace the settings by those of a configuration, or the defaults for the reference one */
	public void loadConfigById(int id) {
		Logd(1, "loadConfigById %d", id);
		// Clearing the plain keys first means that any setting absent from the chosen
		// configuration, and every setting for the reference, reverts to its owner's default when
		// it is next read.
		CMA.clearConfig(mPrefs);
		ColorMeterActivity.clearConfig(mPrefs);
		MeasureFrag.clearConfig(mPrefs);
		SpecPlot.clearConfig(mPrefs);
		SortMeasList.clearConfig(mPrefs);
		mPrefs.edit().remove(PK_REPEAT).remove(PK_NONADAPTIVE).remove(PK_SPLITSCREEN).commit();
		// The reference (id 0) copies nothing, so loading it gives the defaults only.
		if (id != 0)
			copyAll("", prefix(id));
		// Re-read after the keys change; otherwise the in-memory fields would keep the previous
		// configuration's values.
		getOwnConfig();
		mApp.mInst.setNonAdaptive(aoNonAdaptive);
		for (int i = 0; i < mPrefSyncs.size(); i++)
			mPrefSyncs.get(i).activateConfig();
		mApp.mInst.notifyChange(CIL.InstChange.ICONFIG);		// The Measure screen shows the loaded repeat mode
		// Set after every owner has been activated, so the loaded settings count as matching the
		// configuration until the next prefChanged().
		mPrefs.edit().putBoolean(PK_UNCHANGED, true).commit();
	}

	/* Save the current settings into a configuration */
	public void saveConfigById(int id) {
		Logd(1, "saveConfigById %d", id);
		// Owners first write their in-memory state to the plain keys; copying before that would
		// store whatever those keys held earlier.
		syncAppConfig();
		copyAll(prefix(id), "");
		mPrefs.edit().putBoolean(PK_UNCHANGED, true).commit();
	}

	/* A new configuration holding the current settings, and now the chosen one. Returns its id. */
	public int newConfig(String name) {
		// Starting at 0 and taking the largest listed id makes the new id one above the highest:
		// ids 0, 1 and 3 give 4. A gap left by a deleted lower id is not reused.
		int id = 0;
		for (Config c : createConfigArray(mPrefs))
			id = Math.max(id, c.getId());
		id++;
		// The name and the chosen id are stored before saving, so the saved keys belong to a
		// configuration that already appears in createConfigArray().
		mPrefs.edit().putString(PK_CONFNAME + id, name).putInt(PK_LASTID, id).commit();
		saveConfigById(id);
		return id;
	}

	public void renameConfig(int id, String name) {
		// The reference has no name key and cannot be renamed.
		if (id != 0)
			mPrefs.edit().putString(PK_CONFNAME + id, name).commit();
	}

	/* Delete a configuration, but never the reference one */
	public void deleteConfig(int id) {
		if (id == 0)
			return;
		SharedPreferences.Editor ed = mPrefs.edit();
		// Removes every key under this configuration's prefix, whichever owner wrote it; all the
		// removals go into the one commit below.
		for (String key : findKeys(mPrefs, prefix(id) + ".*"))
			ed.remove(key);
		ed.remove(PK_CONFNAME + id);
		// If the deleted configuration was the chosen one, dropping PK_LASTID makes
		// getLastSyncId() fall back to 0, the reference.
		if (getLastSyncId() == id)
			ed.remove(PK_LASTID);
		ed.commit();
	}

	/* ------------------------------------------------ */
	/* Dialogs */

	private void showDialog(Activity act, AppDialog d, String tag) {
		FragmentManager fm = act.getFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		// A dialog already shown under the same tag is removed in the same transaction, so at most
		// one of each kind is up.
		Fragment prev = fm.findFragmentByTag(tag);
		if (prev != null)
			trans.remove(prev);
		// Must be set before show(): onCreateView() skips setup() and onResume() dismisses the
		// dialog while mOuter is null.
		d.mOuter = this;
		d.show(trans, tag);
	}

	public void startConfigDialog(Activity act, Fragment frag) {
		showDialog(act, new ConfigDialog(), "AppConfig_dialog");
	}

	public void startOptionsDialog(Activity act, Fragment frag) {
		showDialog(act, new OptionsDialog(), "AppOptions_dialog");
	}

	public void startDebugDialog(Activity act, Fragment frag) {
		showDialog(act, new DebugDialog(), "AppDebug_dialog");
	}

	/* Re-attach the dialogs that were up when the screen was re-created */
	public void restartDialogs(Activity act, Fragment frag) {
		// When the activity is re-created, Android rebuilds the shown DialogFragments itself, and
		// they come back with mOuter null because it is a plain field. Giving each dialog found
		// this AppConfig again keeps onResume() from dismissing it.
		for (String tag : new String[] { "AppConfig_dialog", "AppOptions_dialog", "AppDebug_dialog" }) {
			AppDialog d = (AppDialog)act.getFragmentManager().findFragmentByTag(tag);
			if (d != null)
				d.mOuter = this;
		}
	}

	/* The dialogs' common part: a layout, a title and a Done button */
	public static abstract class AppDialog extends DialogFragment implements SplitFragIf, View.OnClickListener {
		/**
		 * Set by showDialog() or restartDialogs(); while it is null the dialog has no settings to
		 * work on.
		 */
		AppConfig mOuter;
		private SplitFrag mSFImp = new SplitFrag(this);

		abstract int layout();

		abstract String title();

		abstract void setup(View view);

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			getDialog().setTitle(title());
			LayoutInflater infl = AutoScaleFactory.getLayoutInflater(inflater, this);
			View view = infl.inflate(layout(), container, false);
			AutoScaleFactory.doneLayoutInflator(infl);
			view.findViewById(R.id.done_bu).setOnClickListener(this);
			// Without mOuter the subclass cannot reach the settings, so the bare layout is
			// returned; onResume() then dismisses the dialog unless mOuter has been set in the
			// meantime.
			if (mOuter != null)
				setup(view);
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			if (mOuter == null)
				dismiss();
		}

		@Override
		public void onClick(View v) {
			// Only Done dismisses; subclasses pass here the clicks they do not handle, and any
			// other id is ignored.
			if (v.getId() == R.id.done_bu)
				dismiss();
		}

		@Override
		public SplitFrag getSplitFrag() {
			return mSFImp;
		}
	}

	/* New, Rename and Delete of the named configurations */
	public static class ConfigDialog extends AppDialog {
		private Spinner mList;
		private EditText mName;
		private ArrayList<Config> mConfigs;

		int layout() {
			return R.layout.appconfig_dialog_lo;
		}

		String title() {
			return "Configurations";
		}

		void setup(View view) {
			mList = (Spinner)view.findViewById(R.id.configl_sp);
			mName = (EditText)view.findViewById(R.id.label_ed);
			view.findViewById(R.id.new_bu).setOnClickListener(this);
			view.findViewById(R.id.label_bu).setOnClickListener(this);
			view.findViewById(R.id.del_bu).setOnClickListener(this);
			fill(mOuter.getLastSyncId());
		}

		/* List the configurations, with id chosen */
		private void fill(int id) {
			// Kept in mConfigs so that onClick() can map the spinner position back to an id; the
			// adapter shows each Config through its toString(), which gives the name.
			mConfigs = createConfigArray(mOuter.mPrefs);
			ArrayAdapter<Config> a = new ArrayAdapter<Config>(getActivity(), R.layout.dialog_spinner_item, mConfigs);
			a.setDropDownViewResource(R.layout.dialog_spinner_dropdown_item);
			mList.setAdapter(a);
			// If no entry has the id, no selection is set and the spinner keeps the adapter's
			// default position.
			for (int i = 0; i < mConfigs.size(); i++)
				if (mConfigs.get(i).getId() == id)
					mList.setSelection(i);
		}

		@Override
		public void onClick(View v) {
			// The name and the selected id are both read first, because each button uses one or
			// both; a name that is blank after trim() makes New and Rename fall through to
			// super.onClick(), which ignores them.
			String name = mName.getText().toString().trim();
			int id = mConfigs.get(mList.getSelectedItemPosition()).getId();
			if (v.getId() == R.id.new_bu && !name.isEmpty()) {
				// newConfig() also makes the new configuration the chosen one, and fill() selects
				// it by the id it returns.
				fill(mOuter.newConfig(name));
			} else if (v.getId() == R.id.label_bu && !name.isEmpty()) {
				mOuter.renameConfig(id, name);
				fill(id);
			} else if (v.getId() == R.id.del_bu) {
				mOuter.deleteConfig(id);
				// After a delete the reference is shown; deleting the reference itself changes
				// nothing but still reselects it.
				fill(0);
			} else {
				super.onClick(v);
			}
		}
	}

	/* The options: split screen */
	public static class OptionsDialog extends AppDialog implements CompoundButton.OnCheckedChangeListener {
		int layout() {
			return R.layout.appoptions_dialog_lo;
		}

		String title() {
			return "Options";
		}

		void setup(View view) {
			CheckBox split = (CheckBox)view.findViewById(R.id.splitscreen_ch);
			split.setChecked(mOuter.aoSplitScreen);
			split.setOnCheckedChangeListener(this);
		}

		@Override
		public void onCheckedChanged(CompoundButton b, boolean checked) {
			// Written directly rather than through a setter, so prefChanged() is called here by
			// hand; the host activity must be a ColorMeterActivity for the relayout cast.
			mOuter.aoSplitScreen = checked;
			mOuter.mPrefs.edit().putBoolean(PK_SPLITSCREEN, checked).commit();
			mOuter.prefChanged();
			((ColorMeterActivity)getActivity()).setupSplit();
		}
	}

	/* Read-only: the app's version and the instrument's state */
	public static class DebugDialog extends AppDialog {
		int layout() {
			return R.layout.appdebug_dialog_lo;
		}

		String title() {
			return "Debug";
		}

		void setup(View view) {
			CIL inst = mOuter.mApp.mInst;
			String version = "";
			try {
				// If the package lookup fails, the version line stays empty and the dialog still
				// opens.
				version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			((TextView)view.findViewById(R.id.textView1)).setText(
			    "Version: " + version
			    + "\nInstrument: " + inst.mInstName
			    + "\nState: " + inst.mIState
			    + "\nModes: " + inst.mModelist
			    + String.format("\nCalibrations: available 0x%x, needed 0x%x",
			                    inst.availableCalibrations(), inst.needsCalibration()));
		}
	}

	/* ------------------------------------------------ */
	/* Key helpers */

	/* Copy key src+key to dst+key, removing dst+key if src+key is absent */
	public static void copyBoolean(SharedPreferences prefs, String dst, String src, String key) {
		SharedPreferences.Editor ed = prefs.edit();
		// Presence is tested rather than compared with a default, so a stored false is copied as
		// false and not mistaken for an absent value.
		if (prefs.contains(src + key))
			ed.putBoolean(dst + key, prefs.getBoolean(src + key, false));
		else
			ed.remove(dst + key);
		ed.commit();
	}

	public static void copyFloat(SharedPreferences prefs, String dst, String src, String key) {
		SharedPreferences.Editor ed = prefs.edit();
		if (prefs.contains(src + key))
			ed.putFloat(dst + key, prefs.getFloat(src + key, 0.0f));
		else
			ed.remove(dst + key);
		ed.commit();
	}

	public static void copyInt(SharedPreferences prefs, String dst, String src, String key) {
		SharedPreferences.Editor ed = prefs.edit();
		if (prefs.contains(src + key))
			ed.putInt(dst + key, prefs.getInt(src + key, 0));
		else
			ed.remove(dst + key);
		ed.commit();
	}

	/* The keys that match a regular expression */
	public static ArrayList<String> findKeys(SharedPreferences prefs, String regex) {
		ArrayList<String> keys = new ArrayList<String>();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			// Runs over every stored key; String.matches needs the whole key to match the regex,
			// not just part of it.
			if (e.getKey().matches(regex))
				keys.add(e.getKey());
		}
		return keys;
	}
}
