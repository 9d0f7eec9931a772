package com.selnotia.math;

import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

/**
 * Matrix arithmetic on cell grids for the regression functions: singular value decomposition
 * and the least-squares solution built on it.
 */
public final class MatrixMath {

    private static final int MAX_SWEEPS = 60;

    /** x with its fraction dropped, toward zero. */
    public static double truncate(double x) {
        return x < 0 ? Math.ceil(x) : Math.floor(x);
    }

    /**
     * Decomposes the m x n grid a (m = a.rows(), n = a.cols()) as U diag(w) V^T by one-sided
     * Jacobi rotations. Afterwards rows 0 to m - 1 hold U, row m the singular values w and rows
     * m + 1 to m + n the matrix V; the grid's rows beyond m must already exist with n cells.
     * Returns 0 on success, 1 when a value is not a finite number or the rotations do not
     * settle.
     */
    public static int decomposeSvd(CellGrid a) {
        int m = a.rows();
        int n = a.cols();
        double[][] u = new double[m][n];
        for (int i = 0; i < m; i++) {
            ComplexCell[] row = a.row(i);
            for (int j = 0; j < n; j++) {
                u[i][j] = row[j].value;
                if (Double.isNaN(u[i][j]) || Double.isInfinite(u[i][j]))
                    return 1;
            }
        }
        double[][] v = new double[n][n];
        for (int j = 0; j < n; j++)
            v[j][j] = 1.0;
        boolean settled = false;
        for (int sweep = 0; sweep < MAX_SWEEPS && !settled; sweep++) {
            settled = true;
            for (int p = 0; p < n - 1; p++) {
                for (int q = p + 1; q < n; q++) {
                    double alpha = 0.0;
                    double beta = 0.0;
                    double gamma = 0.0;
                    for (int i = 0; i < m; i++) {
                        alpha += u[i][p] * u[i][p];
                        beta += u[i][q] * u[i][q];
                        gamma += u[i][p] * u[i][q];
                    }
                    if (gamma == 0.0 || Math.abs(gamma) <= 1e-15 * Math.sqrt(alpha * beta))
                        continue;
                    settled = false;
                    double zeta = (beta - alpha) / (2.0 * gamma);
                    double t = Math.signum(zeta) / (Math.abs(zeta) + Math.sqrt(1.0 + zeta * zeta));
                    if (zeta == 0.0)
                        t = 1.0;
                    double c = 1.0 / Math.sqrt(1.0 + t * t);
                    double s = c * t;
                    for (int i = 0; i < m; i++) {
                        double up = u[i][p];
                        double uq = u[i][q];
                        u[i][p] = c * up - s * uq;
                        u[i][q] = s * up + c * uq;
                    }
                    for (int i = 0; i < n; i++) {
                        double vp = v[i][p];
                        double vq = v[i][q];
                        v[i][p] = c * vp - s * vq;
                        v[i][q] = s * vp + c * vq;
                    }
                }
            }
        }
        if (!settled)
            return 1;
        double[] w = new double[n];
        for (int j = 0; j < n; j++) {
            double norm = 0.0;
            for (int i = 0; i < m; i++)
                norm += u[i][j] * u[i][j];
            norm = Math.sqrt(norm);
            w[j] = norm;
            if (norm != 0.0)
                for (int i = 0; i < m; i++)
                    u[i][j] /= norm;
        }
        for (int i = 0; i < m; i++) {
            ComplexCell[] row = a.row(i);
            for (int j = 0; j < n; j++)
                row[j].setNumber(u[i][j]);
        }
        ComplexCell[] wRow = a.row(m);
        for (int j = 0; j < n; j++)
            wRow[j].setNumber(w[j]);
        for (int r = 0; r < n; r++) {
            ComplexCell[] row = a.row(m + 1 + r);
            for (int k = 0; k < n; k++)
                row[k].setNumber(v[r][k]);
        }
        return 0;
    }

    /**
     * Least-squares solution of a x = y from the decomposition left in a by decomposeSvd: the
     * right-hand side is row 0 of y (a.rows() values) and the n coefficients replace its first
     * n cells. Singular values below 1e-12 of the largest count as zero.
     */
    public static void solveSvd(CellGrid a, CellGrid y) {
        int m = a.rows();
        int n = a.cols();
        ComplexCell[] w = a.row(m);
        double max = 0.0;
        for (int j = 0; j < n; j++)
            max = Math.max(max, Math.abs(w[j].value));
        double threshold = max * 1e-12;
        ComplexCell[] rhs = y.row(0);
        double[] t = new double[n];
        for (int j = 0; j < n; j++) {
            if (Math.abs(w[j].value) <= threshold)
                continue;
            double s = 0.0;
            for (int i = 0; i < m; i++)
                s += a.row(i)[j].value * rhs[i].value;
            t[j] = s / w[j].value;
        }
        double[] b = new double[n];
        for (int r = 0; r < n; r++) {
            ComplexCell[] vRow = a.row(m + 1 + r);
            double s = 0.0;
            for (int k = 0; k < n; k++)
                s += vRow[k].value * t[k];
            b[r] = s;
        }
        if (y.row(0).length < n)
            y.resize(y.rows(), n);
        ComplexCell[] out = y.row(0);
        for (int r = 0; r < n; r++)
            out[r].setNumber(b[r]);
    }
}
