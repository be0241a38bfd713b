package com.alrinor.colormeter;

public class ChromPlotFrag extends SplitFragment {
}
