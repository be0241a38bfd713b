/*
 * Converts measured XYZ into L*a*b*, L*C*h, Yxy and sRGB forms, and some of them back, with the
 * white point supplied by the caller. All methods are static and fill arrays of three supplied by
 * the caller instead of allocating results.
 */
package com.alrinor.colormeter;

import android.graphics.Color;

/* Colour conversions used by the readouts and the reference matching. */
/* XYZ is scaled so that Y of the white is 100. */
public class CL {

	// D50 white point, Y = 100
	public static final double[] D50_100 = { 96.42, 100.0, 82.49 };

	private static final double eps = 216.0 / 24389.0;		// (6/29)^3
	private static final double kap = 24389.0 / 27.0;

	private static double labf(double t) {
		// Cube root above eps and a straight line below it; both branches give 6/29 at t = eps, so
		// the curve has no jump.
		return t > eps ? Math.cbrt(t) : (kap * t + 16.0) / 116.0;
	}

	private static double labfi(double t) {
		// The inverse of labf(), tested on t cubed so that the same eps boundary splits both
		// branches.
		return t * t * t > eps ? t * t * t : (116.0 * t - 16.0) / kap;
	}

	/* XYZ to L*a*b* relative to the white point wp */
	public static void XYZ2Lab(double[] wp, double[] Lab, double[] XYZ) {
		double fx = labf(XYZ[0] / wp[0]);
		double fy = labf(XYZ[1] / wp[1]);
		double fz = labf(XYZ[2] / wp[2]);
		Lab[0] = 116.0 * fy - 16.0;
		Lab[1] = 500.0 * (fx - fy);
		Lab[2] = 200.0 * (fy - fz);
	}

	/* L*a*b* relative to the white point wp to XYZ */
	public static void Lab2XYZ(double[] wp, double[] XYZ, double[] Lab) {
		double fy = (Lab[0] + 16.0) / 116.0;
		double fx = fy + Lab[1] / 500.0;
		double fz = fy - Lab[2] / 200.0;
		XYZ[0] = wp[0] * labfi(fx);
		// Y is taken from L* directly: kap × eps = 8, so an L* above 8 uses the cube and one below
		// uses the linear part, giving the same result as labfi(fy).
		XYZ[1] = wp[1] * (Lab[0] > kap * eps ? fy * fy * fy : Lab[0] / kap);
		XYZ[2] = wp[2] * labfi(fz);
	}

	/* XYZ to L*C*h (hue angle in degrees, 0 to 360) relative to the white point wp */
	public static void XYZ2LCh(double[] wp, double[] LCh, double[] XYZ) {
		double[] Lab = new double[3];
		XYZ2Lab(wp, Lab, XYZ);
		LCh[0] = Lab[0];
		LCh[1] = Math.sqrt(Lab[1] * Lab[1] + Lab[2] * Lab[2]);
		double h = Math.toDegrees(Math.atan2(Lab[2], Lab[1]));
		// atan2 returns −180 to 180 degrees; a = 0 and b = −10 give −90, which is shifted to 270.
		LCh[2] = h < 0.0 ? h + 360.0 : h;
	}

	/* XYZ to Y, x, y. Black has no chromaticity: x = y = 0 */
	public static void XYZ2Yxy(double[] Yxy, double[] XYZ) {
		double sum = XYZ[0] + XYZ[1] + XYZ[2];
		Yxy[0] = XYZ[1];
		Yxy[1] = sum > 0.0 ? XYZ[0] / sum : 0.0;
		Yxy[2] = sum > 0.0 ? XYZ[1] / sum : 0.0;
	}

	/* Y, x, y to XYZ */
	public static void Yxy2XYZ(double[] XYZ, double[] Yxy) {
		double Y = Yxy[0], x = Yxy[1], y = Yxy[2];
		XYZ[1] = Y;
		// A y of 0 gives X and Z of 0 rather than a division by zero.
		XYZ[0] = y > 0.0 ? x * Y / y : 0.0;
		XYZ[2] = y > 0.0 ? (1.0 - x - y) * Y / y : 0.0;
	}

	/* D50 XYZ (white Y = 1) to sRGB values 0 to 1, clipped */
	public static void XYZ2sRGB(double[] rgb, double[] XYZ) {
		final double[][] m = {
			{  3.1338561, -1.6168667, -0.4906146 },
			{ -0.9787684,  1.9161415,  0.0334540 },
			{  0.0719453, -0.2289914,  1.4052427 }
		};
		for (int i = 0; i < 3; i++) {
			double v = m[i][0] * XYZ[0] + m[i][1] * XYZ[1] + m[i][2] * XYZ[2];
			// The sRGB transfer curve: linear up to 0.0031308, a 1/2.4 power above it.
			v = v <= 0.0031308 ? 12.92 * v : 1.055 * Math.pow(v, 1.0 / 2.4) - 0.055;
			// Clipping after the curve makes out-of-gamut or over-bright input, such as XYZ still
			// scaled to Y = 100, saturate at 0 or 1.
			rgb[i] = Math.min(1.0, Math.max(0.0, v));
		}
	}

	/* An ARGB colour from an alpha and RGB values, 0 to 1 */
	public static int irgb(float alpha, double[] rgb) {
		// Each channel is rounded to 0–255: 0.5 gives 127.5, which rounds to 128.
		return Color.argb(Math.round(alpha * 255.0f), (int)Math.round(rgb[0] * 255.0),
		                  (int)Math.round(rgb[1] * 255.0), (int)Math.round(rgb[2] * 255.0));
	}
}
