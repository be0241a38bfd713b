package com.alrinor.colormeter;

public class SpecPlotFrag extends SplitFragment {
}
