/*
 * Fits trendline curves by turning each type into a polynomial fit: x is replaced by its logarithm
 * for logarithmic and power, and y by its logarithm for exponential and power. Least squares by
 * the normal equations then gives coefficients of degree 1, or degree 2 to 6 for polynomial.
 * valueAt evaluates that polynomial on the transformed x and applies exp again where y was logged.
 * Moving averages do not go through a fit and are computed by a separate static method. A fitted
 * instance never changes.
 */
package com.selnotia.chart.engine;

/**
 * The curves of trendlines fitted by least squares to the points of a series: linear,
 * polynomial, exponential, logarithmic and power regressions, and moving averages. Types are
 * those of a trendline: -1 linear, 0 polynomial, 1 exponential, 2 logarithmic, 3 power, 4 moving
 * average.
 */
public final class Regression {
    public static final int LINEAR = -1, POLYNOMIAL = 0, EXPONENTIAL = 1, LOGARITHMIC = 2, POWER = 3, MOVING_AVERAGE = 4;

    private final int type;
    private final double[] coefficients;

    private Regression(int type, double[] coefficients) {
        this.type = type;
        this.coefficients = coefficients;
    }

    /**
     * Fits a curve of the type to the points; null where the points do not allow it (too few, or
     * values a logarithm cannot take). Points with a NaN coordinate are left out.
     */
    public static Regression fit(int type, int order, double[] xs, double[] ys) {
        int n = 0;
        double[] fx = new double[xs.length];
        double[] fy = new double[xs.length];
        for (int i = 0; i < xs.length && i < ys.length; i++) {
            double x = xs[i], y = ys[i];
            if (Double.isNaN(x) || Double.isNaN(y)) {
                continue;
            }
            // && binds tighter than ||. A single point a logarithm cannot take rejects the whole
            // fit rather than being skipped.
            if ((type == EXPONENTIAL || type == POWER) && y <= 0 || (type == LOGARITHMIC || type == POWER) && x <= 0) {
                return null;
            }
            fx[n] = type == LOGARITHMIC || type == POWER ? Math.log(x) : x;
            fy[n] = type == EXPONENTIAL || type == POWER ? Math.log(y) : y;
            n++;
        }
        // The order is clamped, so 9 gives 6 and 1 gives 2. The check below needs more points than
        // the degree: two for a line, four for a cubic.
        int degree = type == POLYNOMIAL ? Math.max(2, Math.min(order, 6)) : 1;
        if (n <= degree) {
            return null;
        }
        // The arrays are longer than n when points were skipped; only the first n entries are
        // read.
        double[] c = leastSquares(fx, fy, n, degree);
        return c == null ? null : new Regression(type, c);
    }

    /** The value of the curve at x. */
    public double valueAt(double x) {
        // For logarithmic and power curves, Math.log gives NaN for a negative x and -Infinity for
        // 0.
        double t = type == LOGARITHMIC || type == POWER ? Math.log(x) : x;
        double v = 0;
        // Horner's scheme with the constant first: coefficients {1, 2} at t = 3 give 2, then 2*3+1
        // = 7.
        for (int i = coefficients.length - 1; i >= 0; i--) {
            v = v * t + coefficients[i];
        }
        return type == EXPONENTIAL || type == POWER ? Math.exp(v) : v;
    }

    /** The moving average over <code>period</code> points: NaN until a full period of values is in. */
    public static double[] movingAverage(double[] ys, int period) {
        double[] out = new double[ys.length];
        // The period is at least 2. With period 3, out[0] and out[1] are NaN and out[2] is the
        // mean of ys[0..2].
        int p = Math.max(period, 2);
        for (int i = 0; i < ys.length; i++) {
            if (i < p - 1) {
                out[i] = Double.NaN;
                continue;
            }
            double sum = 0;
            int k = 0;
            for (int j = i - p + 1; j <= i; j++) {
                // Blanks inside the window are left out of the mean, and a window that is all
                // blank gives NaN.
                if (!Double.isNaN(ys[j])) {
                    sum += ys[j];
                    k++;
                }
            }
            out[i] = k == 0 ? Double.NaN : sum / k;
        }
        return out;
    }

    /** The coefficients (constant first) of the polynomial of the degree nearest to the points, by the normal equations. */
    private static double[] leastSquares(double[] xs, double[] ys, int n, int degree) {
        int m = degree + 1;
        // Row r holds the sums of x^(r+c) for each column c, with the sum of x^r*y in the last
        // column; powers has 2m entries so that r+c up to 2m-2 fits.
        double[][] a = new double[m][m + 1];
        for (int i = 0; i < n; i++) {
            double[] powers = new double[2 * m];
            powers[0] = 1;
            for (int k = 1; k < powers.length; k++) {
                powers[k] = powers[k - 1] * xs[i];
            }
            for (int r = 0; r < m; r++) {
                for (int c = 0; c < m; c++) {
                    a[r][c] += powers[r + c];
                }
                a[r][m] += powers[r] * ys[i];
            }
        }
        // Gaussian elimination with partial pivoting
        for (int col = 0; col < m; col++) {
            int pivot = col;
            for (int r = col + 1; r < m; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            // A near-zero pivot means the system cannot be solved, for example a line fitted to
            // points that all share one x, and fit then returns null.
            if (Math.abs(a[pivot][col]) < 1e-12) {
                return null;
            }
            double[] swap = a[col];
            a[col] = a[pivot];
            a[pivot] = swap;
            // Every other row is cleared, not only those below, so the matrix ends diagonal and
            // each coefficient is a single division.
            for (int r = 0; r < m; r++) {
                if (r != col) {
                    double f = a[r][col] / a[col][col];
                    for (int c = col; c <= m; c++) {
                        a[r][c] -= f * a[col][c];
                    }
                }
            }
        }
        double[] out = new double[m];
        for (int i = 0; i < m; i++) {
            out[i] = a[i][m] / a[i][i];
        }
        return out;
    }
}
