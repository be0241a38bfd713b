package com.alrinor.colormeter;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/* ================================= AutoScaleFactory =========================================== */

class AutoScaleFactory implements LayoutInflater.Factory {

    private static final String TAG = "AutoScaleFactory";			// Tag for debug
	private static final int loglev = 0;							// Log level
	/**
	 * String.format runs only when lev <= loglev. With loglev at 0, only level-0 messages are ever
	 * formatted and logged.
	 */
	private static final void Logd(int lev, String msgFormat, Object...args) {
		if (lev <= loglev)
			Log.d(TAG, String.format(msgFormat, args));
	}

	private LayoutInflater mInflator;				// inflator this factory is set on
	private SplitFrag mSplitFrag;		// Splitframe handling the scaling for this inflation

	/* Static helper for users of a layoutfactory */
	public static LayoutInflater getLayoutInflater(LayoutInflater inflater, Fragment frag) {
		// Initialize new layout inflater
		LayoutInflater custInflater = inflater.cloneInContext(inflater.getContext());
		// Cloning means this factory sits on a fresh inflater, not on the one the caller passed
		// in.
		AutoScaleFactory factory = new AutoScaleFactory(custInflater, frag);
		custInflater.setFactory(factory);

		Logd(2, "new LayoutInflater for frag '%s#%x'",
		     frag.getClass().getSimpleName(), frag.hashCode());
		return custInflater;
	}

	/* Static helper for users of a layoutfactory */
	public static void doneLayoutInflator(LayoutInflater inflater) {
		// The inflater must be one returned by getLayoutInflater. Any other factory fails this
		// cast, and a null factory fails on the next line.
		AutoScaleFactory factory = (AutoScaleFactory)inflater.getFactory();
		if (factory.mSplitFrag != null)
			factory.mSplitFrag.updateViews();
	}

	AutoScaleFactory(LayoutInflater inflater, Fragment frag) {
		mInflator = inflater;

		// A fragment that does not implement SplitFragIf gets no autoscaling. The factory then
		// only creates views.
		if (SplitFragIf.class.isInstance(frag)) {
			mSplitFrag = ((SplitFragIf)frag).getSplitFrag();
		} else {
			mSplitFrag = null;
		}
	}

	/**
	 * Returning null, as on a ClassNotFoundException, lets the LayoutInflater fall back to
	 * creating the view itself. Such views get no autoscaling record.
	 */
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		// See if the default inflator handles it
		// and making sure we include the default attribute
		View view = null;
		Logd(2, "onCreateView() with name '%s'", name);
		try {
			// Unqualified tag names are looked up only under android.widget.
			if (-1 == name.indexOf('.')) {
				Logd(1, "doing it with a prefix");
				view = mInflator.createView(name, "android.widget.", attrs);
			} else {
				Logd(1, "doing it without a prefix");
				view = mInflator.createView(name, null, attrs);
			}
		} catch (ClassNotFoundException e) {
			Logd(1, "ClassNotFoundException");
		}
		if (view == null) {
			Logd(1, "view is null!");
		} else {
			Logd(1, "constructed view '%s#%x' OK", view.getClass().getSimpleName(), view.hashCode());
		}

		// If we have a split frame, and obtained a valid view
		// gather the autoscaling for it.
		if (mSplitFrag != null && view != null) {
			// Check if this may have auto scaling parameters
			TypedArray asAttribs = context.obtainStyledAttributes(attrs, R.styleable.AutoScaling);

			// If none assume there is none, but we make an exception for SortMeasList
			// because it has to do its own scaling after it is inflated.
			if (asAttribs.getIndexCount() == 0 && !SortMeasList.class.isInstance(view)) {
				// SortMeasList still gets a record with an empty attribute set, so the SplitFrag
				// tracks it.
				Logd(1, "no auto scale attriutes for %s#%x",
				        view.getClass().getSimpleName(), view.hashCode());
				// The TypedArray is recycled only here. Otherwise the record below keeps it for
				// every later update().
				asAttribs.recycle();
			} else {
				// View uses autoscaling, so create an autoscaling record
				// that contains the parameters, and set the view tag to it,
				// and add it to the split frame, so that it will apply
				// the autoscaling when its views are updated.
				// Note that this can also be used to defer copying of
				// the style parameters to a newly created child view.
				Logd(1, "found auto scale attriutes for %s#%x",
				        view.getClass().getSimpleName(), view.hashCode());

				// Set default values for min Width and Height
				view.setMinimumWidth(0);
				// Minimum sizes are cleared so that only the autoscaled minWidth/minHeight, if
				// any, constrain the view.
				view.setMinimumHeight(0);

				// Set default values for min Width and Height
				// and TextView font
				if (TextView.class.isInstance(view)) {
					TextView tv = (TextView)view;
					tv.setMinWidth(0);
					tv.setMinHeight(0);

					if (CMA.getInstance().mFont != null)
						tv.setTypeface(CMA.getInstance().mFont);
				}

				// The record is both stored as the view's tag and registered with the SplitFrag.
				// delAutoScaleRec undoes both.
				ASLoutRecord rec = new ASLoutRecord(mSplitFrag, view, asAttribs);
				view.setTag(R.attr.autoScalingTag, rec);
				mSplitFrag.addRec(rec);
			}
		}
		return view;
	}

	/* Copy the scaling from source view to a destination, usually hidden somehow, view */
	/* so that it can be scaled while not visible. */
	public static void copyAutoScaleRec(View dst, View src) {
		// Only a view that received a record from onCreateView or an earlier copy has this tag.
		ASLoutRecord rec = (ASLoutRecord)src.getTag(R.attr.autoScalingTag);

		if (rec != null) {
			// Create a new record for the dst
			ASLoutRecord nrec = new ASLoutRecord(rec);

			// Set default values for min Width and Height
			dst.setMinimumWidth(0);
			dst.setMinimumHeight(0);

			// Set default values for min Width and Height
			// and TextView font
			if (TextView.class.isInstance(dst)) {
				TextView dtv = (TextView)dst;
				dtv.setMinWidth(0);
				dtv.setMinHeight(0);

				if (CMA.getInstance().mFont != null)
					dtv.setTypeface(CMA.getInstance().mFont);
			}

			// The copy shares mAttribs and the SplitFrag with the source record. Only the view
			// differs.
			nrec.mView = dst;
			dst.setTag(R.attr.autoScalingTag, nrec);
			nrec.mSplitFrag.addRec(nrec);

			Logd(1, "copied ASLoutRecord from %s#%x to %s#%x",
			                src.getClass().getSimpleName(), src.hashCode(),
			                dst.getClass().getSimpleName(), dst.hashCode());
			// Scaling is applied at once, so the hidden view is already sized when it is shown.
			rec.mSplitFrag.updateView(nrec); // Update the new view while it is hidden
		} else {
			Logd(1, "failed to copy ASLoutRecord from %s#%x to %s#%x",
			                src.getClass().getSimpleName(), src.hashCode(),
			                dst.getClass().getSimpleName(), dst.hashCode());
		}
	}

	public static void delAutoScaleRec(View view) {
		ASLoutRecord rec = (ASLoutRecord)view.getTag(R.attr.autoScalingTag);
		if (rec != null) {
			rec.mSplitFrag.delRec(rec);
			// mAttribs is dropped but not recycled, since copies made by copyAutoScaleRec may
			// still share the same TypedArray.
			rec.mView = null;		// Just in case we re-use rec
			rec.mSplitFrag = null;
			rec.mAttribs = null;
			view.setTag(R.attr.autoScalingTag, null);
		}
	}

	/* ================================= AutoScaleFactory.ASLoutRecord ======================================= */

	public static final float nsval = -5000.0f;

	// Reference values
	public static final float refWidth = 600.0f;
	/**
	 * Scale is the fragment size over these values. For example, a portrait width of 600 gives a
	 * scale of 1.0, and 300 gives 0.5.
	 */
	public static final float refHeight = 880.0f;
	public static final float refLWidth = 961.0f;
	public static final float refLHeight = 528.0f;

	/* Holds the autoscaling parameters for a particular view, */
	/* and the SplitFrag linked to this view. */
	public static class ASLoutRecord {
		/**
		 * All records of one fragment share this SplitFrag, so the frag_* attributes written in
		 * update() affect every record updated after them.
		 */
		SplitFrag mSplitFrag;				// SplitFrag this views parent fragment belong to
		View mView;							// View being auto scaled
		TypedArray mAttribs; // Values to help do the resizing
		/**
		 * Stays false until update() has run at least once.
		 */
		Boolean onInflate;					// Set once update() has run

		// Most recent width and height
		// We set these after doing the scaling, so
		// that we can skip if width and height are the same
		// next time.
		private float mWidth = nsval;
		/**
		 * Starting at nsval, which no real size matches, makes the first update() always apply the
		 * scaling.
		 */
		private float mHeight = nsval;

		/* Initialise with already allocated arrays */
		ASLoutRecord(SplitFrag splitfrag, View view, TypedArray attribs) {
			mSplitFrag = splitfrag;
			mView = view;
			mAttribs = attribs;
			onInflate = false;
		}

		/* Initialise by copying from another record. */
		/* Used to replicate views that are created */
		/* to cope with possible rotation. */
		ASLoutRecord(ASLoutRecord src) {
			// The destination view is set by the caller after construction. mView still points at
			// the source view until then.
			mWidth = src.mWidth;
			mHeight = src.mHeight;
			mSplitFrag = src.mSplitFrag; // Highly aliased
			mView = src.mView;		// Destination
			mAttribs = src.mAttribs; // Highly aliased
			onInflate = src.onInflate;
		}

		/* Read a sized attribute value, boost if needed, */
		/* sqrt attribute if required. The optional min and max */
		/* follow the value at ix+1 and ix+2. */
		private float read_sw(SplitFrag sf, int ix, boolean sqrt, boolean sip) {
			// The attribute layout puts the value at ix, its optional min at ix+1 and its max at
			// ix+2. That is why sized attribute cases step by 3. When mScale is 0 and mScaleMode
			// is not 1 to 3, the scale stays 1.
			float scale = 1.0f;
			float value = mAttribs.getFloat(ix, nsval);
			// defmax comes from the unscaled value. For example, a value of 20 with mDefMaxRatio
			// 1.5 caps an unbounded result at 30.
			float defmax = value * sf.mDefMaxRatio;
			// A non-zero mScale overrides every scale mode.
			if (sf.mScale != 0) {
				scale = sf.mScale;
			} else if (sf.mScaleMode == 2) {	// Height dependent
				if (sf.mLayoutLandscape) {
					scale = sf.mHeight/refLHeight;
				} else {
					scale = sf.mHeight/refHeight;
				}
			} else if (sf.mScaleMode == 1) {	// Width dependent
				if (sf.mLayoutLandscape) {
					scale = sf.mWidth/refLWidth;
				} else {
					scale = sf.mWidth/refWidth;
				}
			} else if (sf.mScaleMode == 3) {	// Use the smaller of width or height dependent
				// In portrait with aspect ratio 0.7, width 300 and height 880: wscale = 0.5 / 0.7
				// ≈ 0.714 and hscale = 1.0, so the scale is 0.714.
				float wscale;
				float hscale;
				if (sf.mLayoutLandscape) {
					wscale = sf.mWidth/refLWidth;
					hscale = sf.mHeight/refLHeight;
				} else {
					wscale = sf.mWidth/refWidth;
					hscale = sf.mHeight/refHeight;
				}
				if (sf.mAspectRatio < 1.0) {
					wscale /= sf.mAspectRatio;
				} else {
					hscale *= sf.mAspectRatio;
				}
				if (wscale < hscale) {
					scale = wscale;
				} else {
					scale = hscale;
				}
			}
			// With sqrt, a scale of 0.5 multiplies by about 0.707 instead of 0.5, so sizes shrink
			// and grow less.
			if (sqrt) {
				value *= (float)Math.sqrt(scale);
			} else {
				value *= scale;
			}
			// min and max are compared by magnitude, so negative values are clamped toward their
			// own sign's limits.
			float min = mAttribs.getFloat(ix+1, nsval);
			if (min != nsval && Math.abs(value) < Math.abs(min))
				value = min; 
			Logd(3, "value %f, scale %f, MaxRatio %f, defmax %f", value, scale, sf.mDefMaxRatio, defmax);
			// An explicit max takes priority. defmax is used only when no max is given, and it is
			// compared without abs().
			float max = mAttribs.getFloat(ix+2, nsval);
			if (max != nsval) {
				if (Math.abs(value) > Math.abs(max))
					value = max; 
			} else if (value > defmax) {
				value = defmax;
			}
			// sip conversion happens after clamping, so min and max are in the attribute's own
			// units.
			if (sip) {
				value = sf.sip2Dip(value);
			}
			return value;
		}

		/**
		 * Applies every autoscaling attribute of this view, using the SplitFrag's current size and
		 * scale state.
		 */
		public void update() {
			SplitFrag sf = mSplitFrag;
			Logd(2, "doAutoScaling for %s#%x w %.0f h %.0f, mScal %f",
			                mView.getClass().toString(), mView.hashCode(),
			                sf.mWidth, sf.mHeight, sf.mScale);
	
			// Set even when the update below is skipped.
			onInflate = true;

			// Only update if we are fresh or the width or height has actually changed
			// (Note we put the scaling the give fraction of the viewport first)
			if (sf.mScale != 0 || sf.mHeight != mHeight || sf.mWidth != mWidth) {

				// Do the (possibly) global layout
				// Attribute indexes of the AutoScaling styleable; each sized
				// attribute is followed by its min and max.
				for (int i = 0; i < mAttribs.getIndexCount(); ++i) {
					// getIndex returns the styleable index, which selects the case below.
					int ix = mAttribs.getIndex(i);
					Logd(2, "doAutoScaling attrib 0x%x raw value %f", ix,
			                        mAttribs.getFloat(ix, nsval));
					switch(ix) {
						case R.styleable.AutoScaling_frag_width: {
							sf.mScaleMode = 1;
							Logd(3, "auto:frag_width");
							break;
						}
						case R.styleable.AutoScaling_frag_height: {
							sf.mScaleMode = 2;
							Logd(3, "auto:frag_height");
							break;
						}
						case R.styleable.AutoScaling_frag_widthorheight: {
							float value;
							// Only a present value switches to mode 3. A missing value leaves the
							// previous mode and ratio unchanged.
							if ((value = mAttribs.getFloat(ix, nsval)) != nsval) {
								sf.mAspectRatio = value;
								sf.mScaleMode = 3;
								Logd(3, "auto:frag_widthorheight");
							}
							break;
						}
						case R.styleable.AutoScaling_frag_landscape: {
							// This also resets mAspectRatio. If frag_widthorheight is processed
							// after this case, its ratio wins instead.
							sf.mLayoutLandscape = mAttribs.getBoolean(ix, false);
							if (sf.mLayoutLandscape) {
								sf.mAspectRatio = 1.4f;
							} else {
								sf.mAspectRatio = 0.7f;
							}
							Logd(3, "auto:frag_landscape = %b", sf.mLayoutLandscape);
							break;
						}
						case R.styleable.AutoScaling_frag_default_max_ratio: {
							float value = mAttribs.getFloat(ix, nsval);
							if (value != nsval) {
								sf.mDefMaxRatio = value;
							}
							Logd(3, "auto:frag_default_max_ratio %f", value);
							break;
						}
						case R.styleable.AutoScaling_frag_all_sqrt: {
							boolean bval = mAttribs.getBoolean(ix, false);
							sf.mAllSqrt = bval;
							Logd(3, "auto:frag_all_sqrt %b", bval);
							break;
						}
						case R.styleable.AutoScaling_s_textSize:
						case R.styleable.AutoScaling_s_s_textSize:
						case R.styleable.AutoScaling_s_q_textSize:
						case R.styleable.AutoScaling_s_qs_textSize: {
							// The plain and sip variants follow mAllSqrt.
							boolean dosqrt = sf.mAllSqrt;
							boolean dosip = false;
							if (ix == R.styleable.AutoScaling_s_q_textSize
							  || ix == R.styleable.AutoScaling_s_qs_textSize) {
								dosqrt = true;
							}
							if (ix == R.styleable.AutoScaling_s_s_textSize
							  || ix == R.styleable.AutoScaling_s_qs_textSize) {
								dosip = true;
							}
							final float value = read_sw(sf, ix, dosqrt, dosip);
							if (value != nsval) {
								Logd(3, "auto:textSize %f sqrt %b sip %b", value, dosqrt, dosip);
								if (MySpinner.class.isInstance(mView)) {
									((MySpinner)mView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
								} else if (PulldownButton.class.isInstance(mView)) {
									((PulldownButton)mView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
								} else if (Readout.class.isInstance(mView)) {
									((Readout)mView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
								} else if (TextView.class.isInstance(mView)) {
									((TextView)mView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
								} else {
									Logd(0, "Attempt to setTextSize %s", mView.getClass().getSimpleName());
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_textSize2: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:textSize2 %f", value);
								if (Readout.class.isInstance(mView)) {
									((Readout)mView).setTextSize2(TypedValue.COMPLEX_UNIT_DIP, value);
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_q_textSize2: {
							final float value = read_sw(sf, ix, true, false);
							if (value != nsval) {
								Logd(3, "auto:textSize2_q %f", value);
								if (Readout.class.isInstance(mView)) {
									((Readout)mView).setTextSize2(TypedValue.COMPLEX_UNIT_DIP, value);
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_textSize3: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:textSize3 %f", value);
								if (Readout.class.isInstance(mView)) {
									((Readout)mView).setTextSize3(TypedValue.COMPLEX_UNIT_DIP, value);
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_layout_width: {
							// The LayoutParams are changed in place. The new size shows at the
							// next layout pass.
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:layout_width %f", value);
								ViewGroup.LayoutParams lp = mView.getLayoutParams();
								if (lp != null) {
									lp.width = sf.dip2Pix(value);
								} else {
									Logd(1, "LayoutParams == null");
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_layout_height: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:layout_height %f", value);
								ViewGroup.LayoutParams lp = mView.getLayoutParams();
								if (lp != null) {
									lp.height = sf.dip2Pix(value);
								} else {
									Logd(1, "LayoutParams == null");
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_q_padding:
						case R.styleable.AutoScaling_s_padding: {
							// s_padding follows mAllSqrt, while s_q_padding always uses sqrt.
							final float value = read_sw(sf, ix, ix == R.styleable.AutoScaling_s_padding ? sf.mAllSqrt : true, false);
							if (value != nsval) {
								int ival = sf.dip2PixU(value);
								Logd(3, "auto:padding %d", ival);
								if (MySpinner.class.isInstance(mView)) {
									((MySpinner)mView).setPadding(ival);
								} else {
									mView.setPadding(ival, ival, ival, ival);
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_paddingLeft: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								int ival = sf.dip2PixU(value);
								Logd(3, "auto:paddingLeft %d", ival);
								mView.setPadding(ival,
								                     mView.getPaddingTop(),
								                     mView.getPaddingRight(),
								                     mView.getPaddingBottom());
							}
							break;
						}
						case R.styleable.AutoScaling_s_paddingTop: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								int ival = sf.dip2PixU(value);
								Logd(3, "auto:paddingTop %d", ival);
								mView.setPadding(mView.getPaddingLeft(),
								                     ival,
								                     mView.getPaddingRight(),
								                     mView.getPaddingBottom());
							}
							break;
						}
						case R.styleable.AutoScaling_s_paddingRight: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								int ival = sf.dip2PixU(value);
								Logd(3, "auto:paddingRight %d", ival);
								mView.setPadding(mView.getPaddingLeft(),
								                     mView.getPaddingTop(),
								                     ival,
								                     mView.getPaddingBottom());
							}
							break;
						}
						case R.styleable.AutoScaling_s_paddingBottom: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								int ival = sf.dip2PixU(value);
								Logd(3, "auto:paddingBottom %d", ival);
								mView.setPadding(mView.getPaddingLeft(),
								                     mView.getPaddingTop(),
								                     mView.getPaddingRight(),
								                     ival);
							}
							break;
						}
						case R.styleable.AutoScaling_s_layout_margin: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:layout_margin %f", value);
								ViewGroup.LayoutParams lp = mView.getLayoutParams();
								if (lp != null) {
									if (ViewGroup.MarginLayoutParams.class.isInstance(lp)) {
										((ViewGroup.MarginLayoutParams)lp).bottomMargin =
										((ViewGroup.MarginLayoutParams)lp).topMargin =
										((ViewGroup.MarginLayoutParams)lp).leftMargin =
										((ViewGroup.MarginLayoutParams)lp).rightMargin = sf.dip2PixD(value);
									}
								} else {
									Logd(1, "LayoutParams == null");
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_layout_marginLeft: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:layout_marginLeft %f", value);
								ViewGroup.LayoutParams lp = mView.getLayoutParams();
								if (lp != null) {
									if (ViewGroup.MarginLayoutParams.class.isInstance(lp)) {
										((ViewGroup.MarginLayoutParams)lp).leftMargin = sf.dip2PixD(value);
									}
								} else {
									Logd(1, "LayoutParams == null");
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_layout_marginTop: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:layout_marginTop %f", value);
								ViewGroup.LayoutParams lp = mView.getLayoutParams();
								if (lp != null) {
									if (ViewGroup.MarginLayoutParams.class.isInstance(lp)) {
										((ViewGroup.MarginLayoutParams)lp).topMargin = sf.dip2PixD(value);
									}
								} else {
									Logd(1, "LayoutParams == null");
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_layout_marginRight: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:layout_marginRight %f", value);
								ViewGroup.LayoutParams lp = mView.getLayoutParams();
								if (lp != null) {
									if (ViewGroup.MarginLayoutParams.class.isInstance(lp)) {
										((ViewGroup.MarginLayoutParams)lp).rightMargin = sf.dip2PixD(value);
									}
								} else {
									Logd(1, "LayoutParams == null");
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_layout_marginBottom: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:layout_marginBottom %f", value);
								ViewGroup.LayoutParams lp = mView.getLayoutParams();
								if (lp != null) {
									if (ViewGroup.MarginLayoutParams.class.isInstance(lp)) {
										((ViewGroup.MarginLayoutParams)lp).bottomMargin = sf.dip2PixD(value);
									}
								} else {
									Logd(1, "LayoutParams == null");
								}
							}
							break;
						}
						case R.styleable.AutoScaling_s_minWidth: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:minWidth %f", value);
								mView.setMinimumWidth(sf.dip2Pix(value));
							}
							break;
						}
						case R.styleable.AutoScaling_s_qs_minWidth: {
							final float value = read_sw(sf, ix, true, true);
							if (value != nsval) {
								Logd(3, "auto:minWidth %f", value);
								mView.setMinimumWidth(sf.dip2Pix(value));
							}
							break;
						}
						case R.styleable.AutoScaling_s_minHeight: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:minHeight %f", value);
								mView.setMinimumHeight(sf.dip2Pix(value));
							}
							break;
						}
						case R.styleable.AutoScaling_s_roundedRadius: {
							final float value = read_sw(sf, ix, sf.mAllSqrt, false);
							if (value != nsval) {
								Logd(3, "auto:roundedRadius %f", value);
								if (Readout.class.isInstance(mView)) {
									((Readout)mView).setRoundedBoxRadius(value);
								}
							}
							break;
						}
					}
				}

				// The size is recorded only when no fixed mScale is set. With a fixed scale, the
				// check above always reapplies it.
				if (sf.mScale == 0.0) {
					mWidth = sf.mWidth;
					mHeight = sf.mHeight;
				}
			} else {
				Logd(2, "doAutoScaling width %f and height %f haven't changed", mWidth, mHeight);
			}
		}
	}
}

/* ================================= End AutoScaleFactory ======================================= */
