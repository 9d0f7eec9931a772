/*
 * Computes a family of built-in matrix and statistics functions over CellGrid values. Each
 * instance pairs a function id with an opcode, and the opcode picks a branch in one of two
 * evaluate overloads; the overload that takes argCount uses it to read optional trailing
 * arguments. Arguments arrive in avalue from offset on, results are written into the operand at
 * offset, and later operands may have their grids swapped, cleared or used as scratch. Many
 * branches lazily create a state object on the Evaluator and delegate to it. The others fit least
 * squares through MatrixMath's SVD routines, rank and interpolate values gathered by the shared
 * SortState and ordered by shellSort, or compute determinant, inverse and product, using
 * invertMatrix with pivot arrays kept on the evaluator.
 */
package com.selnotia.formula;

import com.selnotia.math.MatrixMath;
import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

public class MatrixFunction extends BuiltinFunc
{
	/**
	 * Branch selector for both evaluate overloads. The prediction branch sets it to 0 or 2 for a
	 * nested call and puts it back afterwards, so the field is shared state while that call runs.
	 */
	byte opcode;

	// Creates one instance for every function id handled by this class.
	MatrixFunction() {
		// Opcodes repeat across ids (0 for 49 and 311, 1 for 315 and 50). Each evaluate overload
		// has its own switch, so one opcode can mean different work in each.
		MatrixFunction f = new MatrixFunction((short) 49, (byte) 0);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 311, (byte) 0);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 315, (byte) 1);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 309, (byte) 2);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 314, (byte) 3);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 307, (byte) 4);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 308, (byte) 5);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 312, (byte) 6);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 313, (byte) 7);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 325, (byte) 8);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 326, (byte) 9);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 331, (byte) 10);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 328, (byte) 11);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 329, (byte) 21);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 327, (byte) 12);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 252, (byte) 13);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 50, (byte) 1);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 51, (byte) 2);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 52, (byte) 3);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 216, (byte) 4);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 317, (byte) 5);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 330, (byte) 6);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 319, (byte) 7);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 320, (byte) 8);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 322, (byte) 9);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 323, (byte) 10);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 227, (byte) 11);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 362, (byte) 12);
		// Ids given 4144 get 4128 plus bit 16; every other id here gets 4128.
		f.writeFlags = 4144;
		f.writeFlags |= 16;
		f = new MatrixFunction((short) 363, (byte) 13);
		f.writeFlags = 4144;
		f.writeFlags |= 16;
		f = new MatrixFunction((short) 269, (byte) 14);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 318, (byte) 15);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 361, (byte) 16);
		f.writeFlags = 4144;
		f.writeFlags |= 16;
		f = new MatrixFunction((short) 364, (byte) 17);
		f.writeFlags = 4144;
		f.writeFlags |= 16;
		f = new MatrixFunction((short) 366, (byte) 18);
		f.writeFlags = 4144;
		f.writeFlags |= 16;
		f = new MatrixFunction((short) 365, (byte) 19);
		f.writeFlags = 4144;
		f.writeFlags |= 16;
		f = new MatrixFunction((short) 367, (byte) 20);
		f.writeFlags = 4144;
		f.writeFlags |= 16;

		f = new MatrixFunction((short) 83, (byte) 14);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 163, (byte) 15);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 164, (byte) 16);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 165, (byte) 17);
		f.writeFlags = 4128;

		f = new MatrixFunction((short) 303, (byte) 20);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 304, (byte) 19);
		f.writeFlags = 4128;
		f = new MatrixFunction((short) 305, (byte) 18);
		f.writeFlags = 4128;
	}

	/**
	 * The id goes to the BuiltinFunc constructor; only opcode is kept here, and it alone chooses
	 * the branch.
	 */
	public MatrixFunction(short id, byte opcode)
	{
		super(id);
		this.opcode = opcode;
	}

	/**
	 * Variable-argument evaluation. avalue[offset] is the first argument and receives the result,
	 * argCount tells which optional trailing operands were given, and later operands may have
	 * their grids replaced or reused as scratch.
	 */
	@Override
	public void evaluate(Evaluator evaluator, Operand[] avalue, int offset, int argCount)
	{
		// Only opcodes 2 and 3 set this, before falling through to the linear code of 0 and 1.
		boolean logFit = false;
		dispatch: switch (opcode) {
		case 2: // same fit as case 0, on the logarithm of the y values
			logFit = true;
		case 0: {
			Operand knownY = avalue[offset];
			Operand knownX = avalue[offset + 1];
			Operand constArg = avalue[offset + 2];
			Operand statsArg = avalue[offset + 3];
			FunctionPack.toMatrix(knownY);
			// The const and stats operands, when given, must evaluate as conditions; if either
			// fails, the branch ends without writing a result.
			if ((argCount < 3 || constArg.evaluateCond(evaluator, true))
					&& (argCount < 4 || statsArg.evaluateCond(evaluator, true))) {
				CellGrid yMatrix = knownY.arrayGrid;
				int yRows = yMatrix.rows();
				int yCols = yMatrix.cols();
				// Row 0 will hold every y value in one line and row 2 a copy used as the working y
				// data, so the grid is reshaped to 3 rows of yRows*yCols cells.
				yMatrix.resize(3, yCols * yRows);
				int pointCount;
				if (yRows > 1) {
					pointCount = yRows;
					yMatrix.resize(3, yCols * pointCount);
					// flatten the y values into the first row
					ComplexCell[] firstRow = yMatrix.row(0);
					// Row-major order: a 2x2 y of [[a,b],[c,d]] becomes a, b, c, d in row 0. Row
					// 0's own cells map to themselves and the others land past its original width,
					// so no source cell is overwritten before it is read.
					for (int col = 0; col < yCols; col++) {
						for (int row = 0; row < pointCount; row++)
							firstRow[col + row * yCols].set(yMatrix.get(row, col));
					}
				} else {
					// A single-row y is already flat, with one point per column.
					pointCount = yCols;
				}
				// keep a copy of the y values in the third row
				ComplexCell[] yValues = yMatrix.cells[0];
				ComplexCell[] ySaved = yMatrix.cells[2];
				// Row 2 is what the point loop validates and, for the log fit, transforms; the
				// statistics read it back as the observed y.
				for (int k = yCols * yRows; k-- > 0;)
					ySaved[k].set(yValues[k]);

				CellGrid xMatrix;
				int xCols;
				// An empty or absent x operand falls to the else branch, which numbers the points
				// 1, 2, 3 and so on.
				if (argCount >= 2 && !knownX.isEmpty()) {
					if (!FunctionPack.toMatrix(knownX)) {
						// setError turns knownY into a 1x1 grid holding the code, which is how the
						// prediction branch detects a failed fit at cell (0,0).
						setError(knownY, 3);
						break;
					}
					xMatrix = knownX.arrayGrid;
					int xRows = xMatrix.rows();
					xCols = xMatrix.cols();
					// Shape rule: a 2-D y needs the same cell count in x, a y column needs as many
					// x rows, and a y row needs as many x columns. Any mismatch gives error 4.
					if (yCols > 1 && yRows > 1 && xCols * xRows != yCols * yRows || yCols == 1 && yRows != xRows || yRows == 1 && yCols != xCols) {
						setError(knownY, 4);
						break;
					}
					// When y is 2-D and x has several columns, or both y and x are single rows, x
					// becomes one variable. Its cells are laid down column 0 in row-major order,
					// so the x row [1,2,3] turns into a 3x1 column.
					if (yCols > 1 && yRows > 1 && xCols > 1 || yCols > 1 && yRows == 1 && xRows == 1) {
						xMatrix.resize(xRows * xCols, 1);
						// Walking from the last cell backwards means each column-0 source cell is
						// read before the step that writes to its row.
						for (int row = xRows - 1; row >= 0; row--) {
							for (int col = xCols - 1; col >= 0; col--)
								xMatrix.get(col + row * xCols, 0).set(xMatrix.get(row, col));
						}
						xCols = 1;
					}
				} else {
					xCols = 1;
					xMatrix = FunctionPack.newMatrix(knownX, pointCount * yCols, 1);
					ComplexCell[][] xCells = xMatrix.cells;
					// Filled from the bottom up, so row i holds i+1.
					for (int k = pointCount * yCols; k > 0; k--)
						xCells[k - 1][0].setInteger(k);
				}
				// pointCount now counts every y cell: rows times columns for a column or 2-D y,
				// and the width for a single row.
				if (yRows > 1)
					pointCount *= yCols;
				// Without the const argument the fit includes a constant; with it, only a value of
				// exactly 1.0 does. Statistics need a fourth argument equal to 1.0.
				boolean withConstant = argCount < 3 || constArg.value == 1.0;
				boolean withStats = argCount >= 4 && statsArg.value == 1.0;
				// The constant is modelled as an extra x column of 1.0 placed after the variables,
				// so its coefficient comes out last.
				if (withConstant) {
					xMatrix.resize(pointCount, xCols + 1);
					for (int row = 0; row < pointCount; row++)
						xMatrix.get(row, xCols).setNumber(1.0);
					xCols++;
				}
				// rows from copyOffset on hold a copy of the x values for the statistics
				int copyOffset = pointCount + xCols + 2;
				// Growing to copyOffset+pointCount rows and shrinking back keeps the extra rows
				// reachable through row(), which the copy and the later reads rely on.
				xMatrix.resize(copyOffset + pointCount, xCols);
				xMatrix.resize(pointCount, xCols);
				// Each y must be numeric (error 3) and, for the log fit, positive (error 6), and
				// each x cell must be numeric (error 3). Valid x rows are copied so the statistics
				// can recompute fitted values from the original x.
				for (int row = 0; row < pointCount; row++) {
					ComplexCell yCell = yMatrix.get(2, row);
					if (!yCell.isNumber()) {
						setError(knownY, 3);
						break dispatch;
					}
					if (logFit) {
						if (yCell.value <= 0.0) {
							setError(knownY, 6);
							break dispatch;
						}
						// The log fit works on ln y, in place in row 2; the coefficients are
						// exponentiated at the end.
						yCell.value = Math.log(yCell.value);
					}
					ComplexCell[] xRow = xMatrix.row(row);
					ComplexCell[] xCopy = xMatrix.row(row + copyOffset);
					for (int col = 0; col < xCols; col++) {
						if (!xRow[col].isNumber()) {
							setError(knownY, 3);
							return;
						}
						xCopy[col].set(xRow[col]);
					}
				}
				// A nonzero status from decomposeSvd ends the fit with error 6.
				if (MatrixMath.decomposeSvd(xMatrix) != 0) {
					setError(knownY, 6);
					break;
				}
				double maxSingular = 0.0;
				ComplexCell[] singularValues = xMatrix.row(pointCount);
				for (int col = 0; col < xCols; col++) {
					double abs = Math.abs(singularValues[col].value);
					if (abs > maxSingular)
						maxSingular = abs;
				}
				double threshold = maxSingular * 1e-12;
				for (int col = 0; col < xCols; col++) {
					if (Math.abs(singularValues[col].value) < threshold) {
						// near-zero singular values are left as they are
					}
				}
				// The code reads the coefficients from row 0 of yMatrix after this call, in x
				// column order with the constant last.
				MatrixMath.solveSvd(xMatrix, yMatrix);
				// Without statistics the result is one row of coefficients.
				if (!withStats) {
					// Without a constant, a zero is appended in the constant position so the
					// output width stays variables+1.
					if (!withConstant)
						xCols++;
					yMatrix.resize(1, xCols);
					if (!withConstant)
						yMatrix.get(0, xCols - 1).setNumber(0.0);
					// reverse the slopes, the constant stays last
					ComplexCell[] coefficients = yMatrix.row(0);
					// Swaps index pairs up to xCols-2, so [m1, m2, m3, b] becomes [m3, m2, m1, b];
					// the last x variable's coefficient comes first.
					for (int low = 0, high = xCols - 2; low < high; high--, low++) {
						ComplexCell swap = coefficients[high];
						coefficients[high] = coefficients[low];
						coefficients[low] = swap;
					}
					// For the log fit each coefficient c becomes e^c, so the model reads y = b *
					// m1^x1 * ...; a log coefficient of 0 gives 1.
					if (logFit) {
						for (int col = 0; col < xCols; col++) {
							ComplexCell cell = yMatrix.get(0, col);
							cell.value = Math.exp(cell.value);
						}
					}
					break;
				}
				// Recomputes each fitted value from the saved x copy and the still unreversed
				// coefficients, accumulating the residual sum of squares along with the sum and
				// the sum of squares of y.
				double sumYFit = 0.0;
				double sumFit = 0.0;
				double sumY = 0.0;
				double sumYSquared = 0.0;
				double sumFitSquared = 0.0;
				double residualSum = 0.0;
				ComplexCell[] yData = yMatrix.row(2);
				ComplexCell[] coefficients = yMatrix.row(0);
				for (int row = 0; row < pointCount; row++) {
					double fitted = 0.0;
					double actual = yData[row].value;
					ComplexCell[] xCopy = xMatrix.row(copyOffset + row);
					for (int col = 0; col < xCols; col++)
						fitted += xCopy[col].value * coefficients[col].value;
					sumYFit += actual * fitted;
					sumY += actual;
					sumYSquared += actual * actual;
					sumFit += fitted;
					sumFitSquared += fitted * fitted;
					double residual = actual - fitted;
					residualSum += residual * residual;
				}
				// Statistics layout: row 0 holds the coefficients, row 1 their standard errors,
				// row 2 r squared and the standard error of y, row 3 the F value and the degrees
				// of freedom, and row 4 the regression and residual sums of squares.
				yMatrix.resize(5, xCols);
				// covariance matrix of the coefficients from the SVD
				int vOffset = pointCount + 1;
				// Each entry is the sum over k of V[r][k]*V[c][k]/s_k^2, skipping zero singular
				// values. It is mirrored into (r,c) and (c,r) in the top-left of xMatrix, which
				// holds nothing else needed by this point.
				for (int r = 0; r < xCols; r++) {
					for (int c = 0; c <= r; c++) {
						double covariance = 0.0;
						for (int k = 0; k < xCols; k++) {
							if (singularValues[k].value != 0.0)
								covariance += xMatrix.get(vOffset + r, k).value * xMatrix.get(vOffset + c, k).value
										/ (singularValues[k].value * singularValues[k].value);
						}
						ComplexCell lower = xMatrix.get(r, c);
						xMatrix.get(c, r).value = covariance;
						lower.value = covariance;
					}
				}
				// Rows 2 to 4 use two columns, so a one-column fit is widened to two.
				if (xCols < 2)
					yMatrix.resize(5, 2);
				// Degrees of freedom are points minus fitted columns, constant included: 6 points
				// and 2 columns give sqrt(residualSum/4).
				double standardError = Math.sqrt(residualSum / (pointCount - xCols));
				yMatrix.get(2, 1).setNumber(standardError);
				for (int col = 0; col < xCols; col++)
					yMatrix.get(1, col).setNumber(Math.sqrt(xMatrix.get(col, col).value) * standardError);
				yMatrix.get(3, 1).setInteger(pointCount - xCols);
				// Total sum of squares about the mean: the sum of y squared minus the square of
				// the sum of y divided by n.
				double totalSum = sumYSquared - sumY * sumY / pointCount;
				yMatrix.get(4, 0).setNumber(totalSum - residualSum);
				yMatrix.get(4, 1).setNumber(residualSum);
				double rSquared = 1.0 - residualSum / totalSum;
				// A zero total sum, when all y are equal, makes the ratio NaN or infinite; r
				// squared is then reported as 1.
				if (Double.isInfinite(rSquared) || Double.isNaN(rSquared))
					rSquared = 1.0;
				yMatrix.get(2, 0).setNumber(rSquared);
				// F = (r²/k) / ((1-r²)/df), where k is the variable count without the constant:
				// r²=0.9, k=1 and df=3 give 27. An r² within 1e-12 of 1 would divide by about
				// zero, so error 6 is stored instead.
				if (Math.abs(1.0 - rSquared) > 1e-12)
					yMatrix.get(3, 0).setNumber(rSquared / (xCols - (withConstant ? 1 : 0)) / ((1.0 - rSquared) / (pointCount - xCols)));
				else
					yMatrix.get(3, 0).setError((short) 6);
				// With no constant, the appended constant column holds 0 and its standard error is
				// error 7.
				if (!withConstant) {
					xCols++;
					yMatrix.resize(5, xCols);
					yMatrix.get(0, xCols - 1).setNumber(0.0);
					yMatrix.get(1, xCols - 1).setError((short) 7);
				}
				ComplexCell[] coefficientRow = yMatrix.row(0);
				ComplexCell[] errorRow = yMatrix.row(1);
				// Coefficients and their standard errors are reversed together, so each error
				// stays under its coefficient.
				for (int low = 0, high = xCols - 2; low < high; high--, low++) {
					ComplexCell swap = coefficientRow[high];
					coefficientRow[high] = coefficientRow[low];
					coefficientRow[low] = swap;
					ComplexCell swapError = errorRow[high];
					errorRow[high] = errorRow[low];
					errorRow[low] = swapError;
				}
				// Only row 0 is exponentiated; the standard errors stay in log units.
				if (logFit) {
					for (int col = 0; col < xCols; col++) {
						ComplexCell cell = yMatrix.get(0, col);
						cell.value = Math.exp(cell.value);
					}
				}
				// Rows 2 to 4 carry just two values, so every column from 2 on is filled with
				// error 7.
				for (int col = 2; col < xCols; col++) {
					yMatrix.get(2, col).setError((short) 7);
					yMatrix.get(3, col).setError((short) 7);
					yMatrix.get(4, col).setError((short) 7);
				}
			}
			break;
		}

		case 3: // same as case 1 with an exponential fit
			logFit = true;
		case 1: {
			Operand knownY = avalue[offset];
			Operand knownX = avalue[offset + 1];
			Operand newX = avalue[offset + 2];
			Operand constArg = avalue[offset + 3];
			// Prediction: fit y on x with the fit branch, then evaluate the fitted model at the
			// new x values. knownY must convert to a matrix and a given const must evaluate as a
			// condition; otherwise nothing is written.
			if (FunctionPack.toMatrix(knownY) && (argCount < 4 || constArg.evaluateCond(evaluator, true))) {
				CellGrid yMatrix = knownY.arrayGrid;
				int yRows = yMatrix.rows();
				int yCols = yMatrix.cols();
				int xRows = 0;
				int xCols = 0;
				// An empty or missing x leaves xRows at 0, which selects the generated x below.
				if (argCount >= 2 && !knownX.isEmpty()) {
					if (!FunctionPack.toMatrix(knownX))
						break;
					xRows = knownX.arrayGrid.rows();
					xCols = knownX.arrayGrid.cols();
				}
				CellGrid xMatrix = knownX.arrayGrid;
				if (xRows == 0) {
					// Default x numbers the y cells row by row from 1, in y's own shape: a 2x3 y
					// gets [[1,2,3],[4,5,6]].
					xMatrix = FunctionPack.newMatrix(knownX, yRows, yCols);
					for (int row = 0; row < yRows; row++) {
						ComplexCell[] xRow = xMatrix.row(row);
						for (int col = 0; col < yCols; col++)
							xRow[col].setInteger(row * yCols + col + 1);
					}
					xRows = yRows;
					xCols = yCols;
				}
				int newRows = 0;
				int newCols = 0;
				if (argCount >= 3 && !newX.isEmpty()) {
					if (!FunctionPack.toMatrix(newX))
						break;
					newRows = newX.arrayGrid.rows();
					newCols = newX.arrayGrid.cols();
				}
				if (newRows == 0) {
					// Without new x, predictions are made at the known x values. The copy is read
					// back below through newX.arrayGrid.
					CellGrid copy = FunctionPack.newMatrix(newX, xRows, xCols);
					for (int row = 0; row < xRows; row++) {
						ComplexCell[] target = copy.row(row);
						ComplexCell[] source = xMatrix.row(row);
						for (int col = 0; col < xCols; col++)
							target[col].set(source[col]);
					}
					newRows = xRows;
					newCols = xCols;
				}
				CellGrid newXMatrix = newX.arrayGrid;
				// Shape rule: a y row needs new x with as many rows as x, and x as wide as y; a y
				// column needs new x as wide as x, and x as tall as y; a 2-D y needs the same cell
				// count in x. Anything else gives error 4.
				if (yRows == 1 && (newRows != xRows || xCols != yCols) || yCols == 1 && (newCols != xCols || xRows != yRows)
						|| yRows > 1 && yCols > 1 && yCols * yRows != xCols * xRows) {
					setError(knownY, 4);
					break;
				}
				// Every new x cell must be numeric, or knownY gets error 6.
				for (int row = 0; row < newRows; row++) {
					ComplexCell[] cells = newXMatrix.row(row);
					for (int col = 0; col < newCols; col++) {
						if (!cells[col].isNumber()) {
							setError(knownY, 6);
							break dispatch;
						}
					}
				}
				// the new x values are kept aside; their slot now carries the const argument
				newX.arrayGrid = null;
				newX.clear();
				if (argCount == 4) {
					newX.setBoolean(constArg.value != 0.0);
					argCount = 3;
				} else if (argCount == 3) {
					argCount = 2;
				}
				// The fit runs through this same method with opcode 0, or 2 for the exponential
				// fit. The field is restored right after, since every later call on this instance
				// reads it.
				byte savedOpcode = opcode;
				opcode = (byte) (logFit ? 2 : 0);
				evaluate(evaluator, avalue, offset, argCount);
				opcode = savedOpcode;
				// The fit failed when knownY is an error or its (0,0) cell is one, since setError
				// leaves a 1x1 error grid.
				if (!knownY.isError() && (!knownY.isGrid() || !knownY.values().get(0, 0).isError())) {
					// knownY takes knownX's grid and knownX keeps the coefficients. newMatrix then
					// gives knownY the result grid: shaped like new x for a 2-D y, one row for a y
					// row, one column for a y column.
					CellGrid coefficientMatrix = knownY.arrayGrid;
					knownY.arrayGrid = knownX.arrayGrid;
					knownX.arrayGrid = coefficientMatrix;
					int resultRows = yRows != 1 ? newRows : 1;
					int resultCols = yCols != 1 ? newCols : 1;
					CellGrid result = FunctionPack.newMatrix(knownY, resultRows, resultCols);
					// A 2-D y was fitted on a single flattened x, so its coefficients are [slope,
					// intercept] and each new x cell maps to one estimate.
					boolean singleX = yRows > 1 && yCols > 1;
					ComplexCell[] coefficients = coefficientMatrix.row(0);
					// last is the constant's index. Because the slopes were reversed, variable k's
					// slope sits at last-(k+1): with [m2, m1, b], x1 uses index 1 and x2 uses
					// index 0.
					int last = coefficientMatrix.cols() - 1;
					for (int row = 0; row < resultRows; row++) {
						for (int col = 0; col < resultCols; col++) {
							double sum = 0.0;
							double estimate;
							// The exponential model multiplies m_k^x_k over the variables and
							// scales by the constant; the linear model adds m_k*x_k and the
							// constant.
							if (logFit) {
								double product = 1.0;
								if (singleX) {
									estimate = Math.pow(coefficients[0].value, newXMatrix.get(row, col).value) * coefficients[1].value;
								} else {
									// For a y column, each result row reads its variables across a
									// row of new x; for a y row, each result column reads them
									// down a column of new x.
									if (yCols == 1) {
										for (int k = 0; k < last; k++)
											product *= Math.pow(coefficients[last - (k + 1)].value, newXMatrix.get(row, k).value);
									} else {
										for (int k = 0; k < last; k++)
											product *= Math.pow(coefficients[last - (k + 1)].value, newXMatrix.get(k, col).value);
									}
									estimate = product * coefficients[last].value;
								}
							} else if (singleX) {
								estimate = coefficients[0].value * newXMatrix.get(row, col).value + coefficients[1].value;
							} else {
								if (yCols == 1) {
									for (int k = 0; k < last; k++)
										sum += coefficients[last - (k + 1)].value * newXMatrix.get(row, k).value;
								} else {
									for (int k = 0; k < last; k++)
										sum += coefficients[last - (k + 1)].value * newXMatrix.get(k, col).value;
								}
								estimate = sum + coefficients[last].value;
							}
							result.get(row, col).setNumber(estimate);
						}
					}
				}
			}
			break;
		}

		case 4: {
			if (evaluator.sortState == null)
				evaluator.sortState = new SortState();
			Operand number = avalue[offset];
			Operand ref = avalue[offset + 1];
			Operand orderArg = avalue[offset + 2];
			// Without an order argument the rank counts from the largest value; a nonzero order
			// counts from the smallest.
			boolean ascending = false;
			if (argCount == 3) {
				if (!orderArg.toNumber(evaluator)) {
					evaluator.setArgError(argCount, offset);
					break;
				}
				ascending = orderArg.value != 0.0;
			}
			// A reference or grid number is ranked cell by cell, and each cell is replaced by its
			// rank. A non-numeric cell gives error 6 for the whole number.
			boolean multiple = number.isReference() || number.isGrid();
			CellGrid numbers = null;
			if (!multiple && !number.toNumber(evaluator)) {
				if (!number.toNumber(evaluator)) {
					evaluator.setArgError(argCount, offset);
					break;
				}
			} else if (multiple) {
				if (number.isReference() || number.isGrid()) {
					number.ensureArray();
				}
				numbers = number.arrayGrid;
				for (int row = 0; row < numbers.rows(); row++) {
					for (int col = 0; col < numbers.cols(); col++) {
						if (!FunctionPack.toNumber(evaluator, numbers.get(row, col))) {
							number.setError((short) 6);
							return;
						}
					}
				}
				number.type = 10;
			} else if (!number.isNumber()) {
				number.setError((short) 7);
				break;
			}
			// collect gathers the ref values into row 0 of ref's grid and sets sortState.count.
			// The SortState is created once per evaluator and also used by the median, trimming,
			// percentile and percent-rank branches.
			evaluator.sortState.collect(evaluator, avalue, offset + 1, 1);
			if (ref.isError()) {
				number.setError((short) (int) ref.value);
				break;
			}
			int count = evaluator.sortState.count;
			if (count > 0) {
				ComplexCell[] sorted = ref.arrayGrid.row(0);
				// The other callers pass false and read the row as ascending, so the default here
				// sorts from largest down. With values 3, 5, 1, the value 5 ranks first by default
				// and third with order 1.
				shellSort(sorted, count, !ascending);
				int row = 0;
				while (true) {
					if (multiple && row >= numbers.rows())
						break;
					for (int col = 0; !multiple || col < numbers.cols(); col++) {
						ComplexCell cell = multiple ? numbers.get(row, col) : number;
						double value = cell.value;
						int position;
						// Linear search for an exact match, so duplicates all get the rank of
						// their first sorted position. A value missing from ref gives error 7.
						for (position = 0; position < count && sorted[position].value != value; position++)
							;
						if (position >= count) {
							cell.setError((short) 7);
							if (!multiple)
								return;
						} else {
							cell.setInteger(position + 1);
							if (!multiple)
								return;
						}
					}
					row++;
				}
				break;
			}
			// With nothing collected, an error in ref is passed on; otherwise the result is error
			// 3.
			if (ref.isError()) {
				number.setError((short) (int) ref.value);
				break;
			}
			number.setError((short) 3);
			break;
		}

		case 5: {
			Operand xRange = avalue[offset];
			Operand probRange = avalue[offset + 1];
			Operand lowerArg = avalue[offset + 2];
			Operand upperArg = avalue[offset + 3];
			// All required arguments must convert, or they are reported through setArgError. x and
			// the probabilities need the same cell count, not the same shape, or the result is
			// error 7.
			if (FunctionPack.toMatrix(xRange) && FunctionPack.toMatrix(probRange) && lowerArg.toNumber(evaluator) && (argCount < 4 || upperArg.toNumber(evaluator))) {
				CellGrid xMatrix = xRange.arrayGrid;
				CellGrid probMatrix = probRange.arrayGrid;
				int xRows = xMatrix.rows();
				int probRows = probMatrix.rows();
				int xCols = xMatrix.cols();
				int probCols = probMatrix.cols();
				if (xRows * xCols != probRows * probCols) {
					xRange.setError((short) 7);
					break;
				}
				double lower = lowerArg.value;
				// Without an upper bound, only x equal to lower counts.
				double upper = argCount != 4 ? lowerArg.value : upperArg.value;
				int xRow = 0;
				int xCol = 0;
				int probRow = 0;
				int probCol = 0;
				double totalProbability = 0.0;
				double rangeProbability = 0.0;
				// x and probability cells are walked in row-major order in step, each by its own
				// shape. A non-numeric cell or a probability outside (0, 1] stops the walk with
				// error 6.
				while (true) {
					ComplexCell xCell = xMatrix.get(xRow, xCol);
					ComplexCell probCell = probMatrix.get(probRow, probCol);
					if (!xCell.isNumber() || !probCell.isNumber() || probCell.value <= 0.0 || probCell.value > 1.0)
						break;
					double probability = probMatrix.get(probRow, probCol).value;
					totalProbability += probability;
					double x = xCell.value;
					if (x >= lower && x <= upper)
						rangeProbability += probability;
					// The walk ends when x runs out; the probabilities must then total 1 within
					// about 1e-14. x values 1, 2, 3 with probabilities 0.2, 0.3, 0.5 and bounds 2
					// to 3 give 0.8.
					if (++xCol >= xCols) {
						xCol = 0;
						if (++xRow >= xRows) {
							// the probabilities have to add up to one
							if (!(totalProbability < 0.99999999999999) && !(totalProbability > 1.00000000000001)) {
								xRange.setNumber(rangeProbability);
								break dispatch;
							}
							xRange.setError((short) 6);
							break dispatch;
						}
					}
					if (++probCol >= probCols) {
						probCol = 0;
						probRow++;
					}
				}
				xRange.setError((short) 6);
				break;
			}
			evaluator.setArgError(argCount, offset);
			break;
		}

		case 6: {
			if (evaluator.modeState == null)
				evaluator.modeState = new ModeState();
			Operand result = avalue[offset];
			Operand scratch = avalue[offset + 1];
			// ModeState leaves the values in row 0 of result's grid, which is read below for the
			// count and copied for sorting.
			evaluator.modeState.evaluate(evaluator, avalue, offset, argCount);
			if (result.isError())
				break;
			int count = result.arrayGrid.cols();
			if (count > 0) {
				// Sorting works on a copy in the second operand, so result.arrayGrid keeps the
				// original order for tie breaking.
				FunctionPack.newMatrix(scratch, 1, 1).copyFrom(result.arrayGrid);
				ComplexCell[] sorted = scratch.arrayGrid.row(0);
				shellSort(sorted, count, false);
				// First pass over the ascending copy: runLength counts equal neighbours,
				// longestRun keeps the longest run, and modeCount counts how many runs reach it.
				// Sorted 1, 1, 2, 2 ends with longestRun 2 and modeCount 2.
				int modeCount = 0;
				int runLength = 0;
				int longestRun = 1;
				double mode = 0.0;
				for (int k = 0; k < count; k++) {
					if (k != 0 && sorted[k].value == sorted[k - 1].value) {
						if (++runLength == longestRun) {
							modeCount++;
						} else if (runLength > longestRun) {
							longestRun = runLength;
							modeCount = 1;
							mode = sorted[k].value;
						}
					} else {
						runLength = 1;
					}
				}
				// longestRun stays 1 when no value repeats, and the result is then error 7, as for
				// an empty list.
				if (longestRun > 1) {
					if (modeCount == 1) {
						result.setNumber(mode);
						break;
					}
					// several values share the longest run: take the one found first in the original order
					ComplexCell[] original = result.arrayGrid.row(0);
					int firstIndex = count - 1;
					// The second pass repeats the run counting. Each time a run reaches
					// longestRun, the value's first index in the original order is compared with
					// the best so far. Original 2, 2, 1, 1 gives index 0 for 2 and index 2 for 1,
					// so the result is 2.
					for (int k = 0; k < count; k++) {
						if (k != 0 && sorted[k].value == mode) {
							if (++runLength == longestRun) {
								for (int j = 0; j < count; j++) {
									if (original[j].value == mode) {
										if (j >= firstIndex)
											break;
										firstIndex = j;
										break;
									}
								}
							}
						} else {
							mode = sorted[k].value;
							runLength = 1;
						}
					}
					result.setNumber(result.arrayGrid.get(0, firstIndex).value);
					break;
				}
			}
			result.setError((short) 7);
			break;
		}

		// Opcodes 7 to 10 and 12 to 20 create their state object on the evaluator on first use and
		// hand it the whole call. The object then stays on the evaluator for later calls.
		case 7:
			if (evaluator.geoMeanState == null)
				evaluator.geoMeanState = new GeoMeanState();
			evaluator.geoMeanState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 8:
			if (evaluator.harMeanState == null)
				evaluator.harMeanState = new HarMeanState();
			evaluator.harMeanState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 9:
			if (evaluator.kurtosisState == null)
				evaluator.kurtosisState = new KurtosisState();
			evaluator.kurtosisState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 10:
			if (evaluator.skewState == null)
				evaluator.skewState = new SkewState();
			evaluator.skewState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 11: {
			if (evaluator.sortState == null)
				evaluator.sortState = new SortState();
			Operand result = avalue[offset];
			// The values land in row 0 of result's grid, and count is its width.
			evaluator.sortState.collect(evaluator, avalue, offset, argCount);
			if (!result.isError()) {
				int count = result.arrayGrid.cols();
				if (count > 0) {
					shellSort(result.arrayGrid.row(0), count, false);
					// An odd count takes the middle value; an even count takes the mean of the two
					// middle ones, so 1, 3, 5, 7 gives 4.
					if ((count & 1) == 1) {
						result.setNumber(result.arrayGrid.get(0, count / 2).value);
						break;
					}
					int middle = count / 2;
					result.setNumber((result.arrayGrid.get(0, middle).value + result.arrayGrid.get(0, middle - 1).value) / 2.0);
					break;
				}
				// Nothing to sort gives error 6, unless collect already set an error.
				if (!result.isError())
					result.setError((short) 6);
			}
			break;
		}

		case 12:
			if (evaluator.maxAState == null)
				evaluator.maxAState = new MaxAState();
			evaluator.maxAState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 13:
			if (evaluator.minAState == null)
				evaluator.minAState = new MinAState();
			evaluator.minAState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 14:
			if (evaluator.aveDevState == null)
				evaluator.aveDevState = new AveDevState();
			evaluator.aveDevState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 15:
			if (evaluator.devSqState == null)
				evaluator.devSqState = new DevSqState();
			evaluator.devSqState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 16:
			if (evaluator.averageAState == null)
				evaluator.averageAState = new AverageAState();
			evaluator.averageAState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 17:
			if (evaluator.stdevPAState == null)
				evaluator.stdevPAState = new StdevPAState();
			evaluator.stdevPAState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 18:
			if (evaluator.stdevAState == null)
				evaluator.stdevAState = new StdevAState();
			evaluator.stdevAState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 19:
			if (evaluator.varPAState == null)
				evaluator.varPAState = new VarPAState();
			evaluator.varPAState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 20:
			if (evaluator.varAState == null)
				evaluator.varAState = new VarAState();
			evaluator.varAState.evaluate(evaluator, avalue, offset, argCount);
			break;

		case 21: {
			if (evaluator.sortState == null)
				evaluator.sortState = new SortState();
			Operand result = avalue[offset];
			Operand xArg = avalue[offset + 1];
			Operand digitsArg = avalue[offset + 2];
			// Digits default to 3. An empty third argument keeps that, a non-numeric one gives
			// error 3, and a numeric one is cut to an int.
			int digits = 3;
			if (argCount == 3) {
				digitsArg.resolve(evaluator);
				if (!digitsArg.isEmpty()) {
					if (!digitsArg.toNumber(evaluator)) {
						result.setError((short) 3);
						break;
					}
					digits = (int) digitsArg.value;
				}
			}
			// A reference or grid x is processed cell by cell, each cell replaced by its percent
			// rank; a non-numeric cell makes the result error 6.
			boolean multiple = xArg.isReference() || xArg.isGrid();
			if (!multiple && !xArg.toNumber(evaluator)) {
				result.setError((short) 3);
				break;
			}
			CellGrid xValues = null;
			if (multiple) {
				if (xArg.isReference() || xArg.isGrid()) {
					xArg.ensureArray();
				}
				xValues = xArg.arrayGrid;
				for (int row = 0; row < xValues.rows(); row++) {
					for (int col = 0; col < xValues.cols(); col++) {
						if (!FunctionPack.toNumber(evaluator, xValues.get(row, col))) {
							result.setError((short) 6);
							break dispatch;
						}
					}
				}
			}
			// Collects the first argument into row 0 of result's grid, which is sorted ascending
			// below.
			evaluator.sortState.collect(evaluator, avalue, offset, 1);
			if (result.isError())
				break;
			int count = result.arrayGrid.cols();
			if (count > 0) {
				ComplexCell[] sorted = result.arrayGrid.row(0);
				shellSort(sorted, count, false);
				int row = 0;
				while (!multiple || row < xValues.rows()) {
					int col = 0;
					while (true) {
						if (multiple && col >= xValues.cols()) {
							row++;
							break;
						}
						ComplexCell cell = multiple ? xValues.get(row, col) : xArg;
						double x = cell.value;
						int position;
						// position is the first sorted value not below x. x is inside when
						// position < count and, at position 0, sorted[0] equals x; any x outside
						// the range gives error 7.
						for (position = 0; position < count && sorted[position].value < x; position++)
							;
						if (position < count && (position != 0 || !(sorted[position].value > x))) {
							// interpolate between the neighbouring sorted values
							double rank = position;
							if (sorted[position].value != x)
								rank = position - (x - sorted[position].value) / (sorted[position - 1].value - sorted[position].value);
							double fraction;
							if (count == 1)
								fraction = 1.0;
							else
								fraction = rank / (count - 1);
							// Digits are checked only once a value is in range: 0 or less gives
							// error 6, 309 or more gives error 2, and values above 15 are held to
							// 15.
							if (digits <= 0) {
								result.setError((short) 6);
								break dispatch;
							}
							if (digits >= 309) {
								result.setError((short) 2);
								break dispatch;
							}
							if (digits > 15)
								digits = 15;
							double scale = Math.pow(10.0, digits);
							// cut to digits, not rounded (0.5556 gives 0.555), once noise past 15 digits is gone
							double rounded = Math.floor(ExtraFunction.significant(fraction * scale)) / scale;
							// In the grid case each cell takes its rounded value; once every cell
							// is done, the result gets a copy of the x grid.
							if (multiple) {
								cell.setNumber(rounded);
								col++;
								continue;
							}
							result.setNumber(rounded);
							break dispatch;
						}
						result.setError((short) 7);
						break dispatch;
					}
				}
				result.ensureArray();
				result.arrayGrid.copyFrom(xValues);
				break;
			}
			// With nothing collected the result is error 3, unless collect set an error.
			if (!result.isError())
				result.setError((short) 3);
			break;
		}

		// The same least-squares fit and output layout as opcode 0, except that the stats flag is
		// read from the fourth operand whatever argCount is.
		case 90: {
			Operand knownY = avalue[offset];
			Operand knownX = avalue[offset + 1];
			Operand constArg = avalue[offset + 2];
			Operand statsArg = avalue[offset + 3];
			FunctionPack.toMatrix(knownY);
			if (argCount >= 3 && !constArg.evaluateCond(evaluator, true)
					|| argCount >= 4 && !statsArg.evaluateCond(evaluator, true)) {
				break;
			}
			CellGrid yMatrix = knownY.arrayGrid;
			int yRows = yMatrix.rows();
			int yCols = yMatrix.cols();
			yMatrix.resize(3, yCols * yRows);
			int pointCount;
			if (yRows > 1) {
				pointCount = yRows;
				yMatrix.resize(3, yCols * pointCount);
				ComplexCell[] firstRow = yMatrix.row(0);
				for (int col = 0; col < yCols; col++) {
					for (int row = 0; row < pointCount; row++)
						firstRow[col + row * yCols].set(yMatrix.get(row, col));
				}
			} else {
				pointCount = yCols;
			}
			ComplexCell[] yValues = yMatrix.cells[0];
			ComplexCell[] ySaved = yMatrix.cells[2];
			for (int k = yCols * yRows; k-- > 0;)
				ySaved[k].set(yValues[k]);

			CellGrid xMatrix;
			int xCols;
			if (argCount >= 2 && !knownX.isEmpty()) {
				if (!FunctionPack.toMatrix(knownX)) {
					setError(knownY, 3);
					break;
				}
				xMatrix = knownX.arrayGrid;
				int xRows = xMatrix.rows();
				xCols = xMatrix.cols();
				if (yCols > 1 && yRows > 1 && xCols * xRows != yCols * yRows || yCols == 1 && yRows != xRows || yRows == 1 && yCols != xCols) {
					setError(knownY, 4);
					break;
				}
				if (yCols > 1 && yRows > 1 && xCols > 1 || yCols > 1 && yRows == 1 && xRows == 1) {
					xMatrix.resize(xRows * xCols, 1);
					for (int row = xRows - 1; row >= 0; row--) {
						for (int col = xCols - 1; col >= 0; col--)
							xMatrix.get(col + row * xCols, 0).set(xMatrix.get(row, col));
					}
					xCols = 1;
				}
			} else {
				xCols = 1;
				xMatrix = FunctionPack.newMatrix(knownX, pointCount * yCols, 1);
				ComplexCell[][] xCells = xMatrix.cells;
				for (int k = pointCount * yCols; k > 0; k--)
					xCells[k - 1][0].setInteger(k);
			}
			if (yRows > 1)
				pointCount *= yCols;
			boolean withConstant = constArg.value == 1.0 || argCount < 3;
			boolean withStats = statsArg.value == 1.0;
			if (withConstant) {
				xMatrix.resize(pointCount, xCols + 1);
				for (int row = 0; row < pointCount; row++)
					xMatrix.get(row, xCols).setNumber(1.0);
				xCols++;
			}
			// Same row layout as opcode 0: the x copy starts after the singular-value row and the
			// V rows.
			int copyOffset = pointCount + xCols + 2;
			xMatrix.resize(copyOffset + pointCount, xCols);
			xMatrix.resize(pointCount, xCols);
			for (int row = 0; row < pointCount; row++) {
				ComplexCell yCell = yMatrix.get(2, row);
				if (!yCell.isNumber()) {
					setError(knownY, 3);
					return;
				}
				if (logFit) {
					if (yCell.value <= 0.0) {
						setError(knownY, 6);
						return;
					}
					yCell.value = Math.log(yCell.value);
				}
				ComplexCell[] xRow = xMatrix.row(row);
				ComplexCell[] xCopy = xMatrix.row(row + copyOffset);
				for (int col = 0; col < xCols; col++) {
					if (!xRow[col].isNumber()) {
						setError(knownY, 3);
						return;
					}
					xCopy[col].set(xRow[col]);
				}
			}
			if (MatrixMath.decomposeSvd(xMatrix) != 0) {
				setError(knownY, 6);
				break;
			}
			double maxSingular = 0.0;
			ComplexCell[] singularValues = xMatrix.row(pointCount);
			for (int col = 0; col < xCols; col++) {
				double abs = Math.abs(singularValues[col].value);
				if (abs > maxSingular)
					maxSingular = abs;
			}
			double threshold = maxSingular * 1e-12;
			for (int col = 0; col < xCols; col++) {
				if (Math.abs(singularValues[col].value) < threshold) {
					// near-zero singular values are left as they are
				}
			}
			MatrixMath.solveSvd(xMatrix, yMatrix);
			if (!withStats) {
				if (!withConstant)
					xCols++;
				yMatrix.resize(1, xCols);
				if (!withConstant)
					yMatrix.get(0, xCols - 1).setNumber(0.0);
				ComplexCell[] coefficients = yMatrix.row(0);
				for (int low = 0, high = xCols - 2; low < high; high--, low++) {
					ComplexCell swap = coefficients[high];
					coefficients[high] = coefficients[low];
					coefficients[low] = swap;
				}
				if (logFit) {
					for (int col = 0; col < xCols; col++) {
						ComplexCell cell = yMatrix.get(0, col);
						cell.value = Math.exp(cell.value);
					}
				}
				break;
			}
			double sumYFit = 0.0;
			double sumFit = 0.0;
			double sumY = 0.0;
			double sumYSquared = 0.0;
			double sumFitSquared = 0.0;
			double residualSum = 0.0;
			ComplexCell[] yData = yMatrix.row(2);
			ComplexCell[] coefficients = yMatrix.row(0);
			for (int row = 0; row < pointCount; row++) {
				double fitted = 0.0;
				double actual = yData[row].value;
				ComplexCell[] xCopy = xMatrix.row(copyOffset + row);
				for (int col = 0; col < xCols; col++)
					fitted += xCopy[col].value * coefficients[col].value;
				sumYFit += actual * fitted;
				sumY += actual;
				sumYSquared += actual * actual;
				sumFit += fitted;
				sumFitSquared += fitted * fitted;
				double residual = actual - fitted;
				residualSum += residual * residual;
			}
			yMatrix.resize(5, xCols);
			int vOffset = pointCount + 1;
			for (int r = 0; r < xCols; r++) {
				for (int c = 0; c <= r; c++) {
					double covariance = 0.0;
					for (int k = 0; k < xCols; k++) {
						if (singularValues[k].value != 0.0)
							covariance += xMatrix.get(vOffset + r, k).value * xMatrix.get(vOffset + c, k).value
									/ (singularValues[k].value * singularValues[k].value);
					}
					ComplexCell lower = xMatrix.get(r, c);
					xMatrix.get(c, r).value = covariance;
					lower.value = covariance;
				}
			}
			if (xCols < 2)
				yMatrix.resize(5, 2);
			double standardError = Math.sqrt(residualSum / (pointCount - xCols));
			yMatrix.get(2, 1).setNumber(standardError);
			for (int col = 0; col < xCols; col++)
				yMatrix.get(1, col).setNumber(Math.sqrt(xMatrix.get(col, col).value) * standardError);
			yMatrix.get(3, 1).setInteger(pointCount - xCols);
			double totalSum = sumYSquared - sumY * sumY / pointCount;
			yMatrix.get(4, 0).setNumber(totalSum - residualSum);
			yMatrix.get(4, 1).setNumber(residualSum);
			double rSquared = 1.0 - residualSum / totalSum;
			if (Double.isInfinite(rSquared) || Double.isNaN(rSquared))
				rSquared = 1.0;
			yMatrix.get(2, 0).setNumber(rSquared);
			if (Math.abs(1.0 - rSquared) > 1e-12)
				yMatrix.get(3, 0).setNumber(rSquared / (xCols - (withConstant ? 1 : 0)) / ((1.0 - rSquared) / (pointCount - xCols)));
			else
				yMatrix.get(3, 0).setError((short) 6);
			if (!withConstant) {
				xCols++;
				yMatrix.resize(5, xCols);
				yMatrix.get(0, xCols - 1).setNumber(0.0);
				yMatrix.get(1, xCols - 1).setError((short) 7);
			}
			ComplexCell[] coefficientRow = yMatrix.row(0);
			ComplexCell[] errorRow = yMatrix.row(1);
			for (int low = 0, high = xCols - 2; low < high; high--, low++) {
				ComplexCell swap = coefficientRow[high];
				coefficientRow[high] = coefficientRow[low];
				coefficientRow[low] = swap;
				ComplexCell swapError = errorRow[high];
				errorRow[high] = errorRow[low];
				errorRow[low] = swapError;
			}
			if (logFit) {
				for (int col = 0; col < xCols; col++) {
					ComplexCell cell = yMatrix.get(0, col);
					cell.value = Math.exp(cell.value);
				}
			}
			for (int col = 2; col < xCols; col++) {
				yMatrix.get(2, col).setError((short) 7);
				yMatrix.get(3, col).setError((short) 7);
				yMatrix.get(4, col).setError((short) 7);
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Fixed-argument evaluation: avalue[offset] is the first argument and receives the result, and
	 * opcode indexes a switch separate from the other overload's.
	 */
	@Override
	public void evaluate(Evaluator evaluator, Operand[] avalue, int offset)
	{
		dispatch: switch (opcode) {
		case 0:
			if (evaluator.interceptState == null)
				evaluator.interceptState = new InterceptState();
			evaluator.interceptState.evaluate(evaluator, avalue, offset);
			break;

		case 1:
			if (evaluator.slopeState == null)
				evaluator.slopeState = new SlopeState();
			evaluator.slopeState.evaluate(evaluator, avalue, offset);
			break;

		case 2:
			if (evaluator.linearCellWriter == null)
				evaluator.linearCellWriter = new LinearCellWriter();
			evaluator.linearCellWriter.evaluate(evaluator, avalue, offset);
			break;

		case 3:
			if (evaluator.steyxState == null)
				evaluator.steyxState = new SteyxState();
			evaluator.steyxState.evaluate(evaluator, avalue, offset);
			break;

		// Opcodes 4 and 6 share one state object.
		case 4:
		case 6:
			if (evaluator.momentState == null)
				evaluator.momentState = new MomentState();
			evaluator.momentState.evaluate(evaluator, avalue, offset);
			break;

		case 5:
			if (evaluator.varianceState == null)
				evaluator.varianceState = new VarianceState();
			evaluator.varianceState.evaluate(evaluator, avalue, offset);
			break;

		case 7:
			if (evaluator.rSquaredState == null)
				evaluator.rSquaredState = new RSquaredState();
			evaluator.rSquaredState.evaluate(evaluator, avalue, offset);
			break;

		case 8:
			if (evaluator.largeState == null)
				evaluator.largeState = new LargeState();
			evaluator.largeState.evaluate(evaluator, avalue, offset);
			break;

		case 9:
			if (evaluator.smallState == null)
				evaluator.smallState = new SmallState();
			// Opcode 9 calls evaluateRange on its state, where the others call evaluate.
			evaluator.smallState.evaluateRange(evaluator, avalue, offset);
			break;

		case 10: {
			if (evaluator.sortState == null)
				evaluator.sortState = new SortState();
			Operand result = avalue[offset];
			Operand percentArg = avalue[offset + 1];
			// Only the first argument is collected; the second is the fraction to trim.
			evaluator.sortState.collect(evaluator, avalue, offset, 1);
			if (!result.isError()) {
				if (percentArg.toNumber(evaluator)) {
					double percent = percentArg.value;
					int count = result.arrayGrid.cols();
					if (!(percent < 0.0) && !(percent > 1.0)) {
						if (count > 0) {
							shellSort(result.arrayGrid.row(0), count, false);
							// drop the same number of values from both ends
							int start = (int) (percent / 2.0 * count);
							// start is cut to an int: 10 values trimmed by 0.25 give start 1 and
							// end 9, a mean of 8 values. A fraction of 1.0 leaves no values and
							// gives error 2.
							int end = count - start;
							double sum = 0.0;
							ComplexCell[] sorted = result.arrayGrid.row(0);
							for (int k = start; k < end; k++)
								sum += sorted[k].value;
							int kept = end - start;
							if (kept <= 0) {
								result.setError((short) 2);
								break;
							}
							result.setNumber(sum / kept);
							break;
						}
						// An empty list gives error 2, a fraction outside 0 to 1 gives error 6,
						// and a non-numeric fraction is reported through setArgError.
						result.setError((short) 2);
						break;
					}
					result.setError((short) 6);
					break;
				}
				evaluator.setArgError(2, offset);
				break;
			}
			if (!result.isError())
				result.setError((short) 6);
			break;
		}

		case 11:
			// percentileInclusive reads evaluator.sortState, so it must exist before the call.
			if (evaluator.sortState == null)
				evaluator.sortState = new SortState();
			percentileInclusive(evaluator, avalue, offset);
			break;

		case 12: {
			if (evaluator.sortState == null)
				evaluator.sortState = new SortState();
			Operand quartArg = avalue[offset + 1];
			if (quartArg.toNumber(evaluator)) {
				// The quartile number goes through MatrixMath.truncate and is scaled by 0.25, so 2
				// becomes 0.5. Anything that lands outside 0 to 1 is rejected by
				// percentileInclusive as error 6.
				quartArg.value = MatrixMath.truncate(quartArg.value) * 0.25;
				percentileInclusive(evaluator, avalue, offset);
				break;
			}
			evaluator.setArgError(2, offset);
			break;
		}

		case 13:
			if (evaluator.binnedDistribution == null)
				evaluator.binnedDistribution = new BinnedDistribution();
			evaluator.binnedDistribution.evaluate(evaluator, avalue, offset);
			break;

		case 14: {
			Operand operand = avalue[offset];
			if (!FunctionPack.toMatrix(operand))
				break;
			CellGrid matrix = operand.arrayGrid;
			int rows = matrix.rows();
			int cols = matrix.cols();
			// The grid takes the swapped shape first. The loops then exchange cell objects, not
			// values, across the diagonal over the larger dimension. A 2x3 [[a,b,c],[d,e,f]] ends
			// as [[a,d],[b,e],[c,f]], with c moving from (0,2) to (2,0).
			matrix.resize(cols, rows);
			int larger = cols <= rows ? rows : cols;
			int smaller = cols <= rows ? cols : rows;
			// swap the cells across the diagonal
			for (int row = 0; row < smaller; row++) {
				ComplexCell[] rowCells = matrix.row(row);
				for (int k = row + 1; k < larger; k++) {
					ComplexCell cell = rowCells[k];
					ComplexCell[] other = matrix.row(k);
					rowCells[k] = other[row];
					other[row] = cell;
				}
			}
			break;
		}

		case 15: {
			Operand operand = avalue[offset];
			CellGrid solution = null;
			if (!FunctionPack.toMatrix(operand))
				break;
			int cols = operand.arrayGrid.cols();
			int rows = operand.arrayGrid.rows();
			// A non-square matrix gives error 3. A non-numeric cell passes its own error code on,
			// or gives error 3 if it holds no error.
			if (rows != cols) {
				operand.setError((short) 3);
				break;
			}
			for (int row = 0; row < rows; row++) {
				ComplexCell[] cells = operand.arrayGrid.row(row);
				for (int col = 0; col < cols; col++) {
					if (!cells[col].isNumber()) {
						if (cells[col].isError()) {
							operand.setError((short) (int) cells[col].value);
							break dispatch;
						}
						operand.setError((short) 3);
						break dispatch;
					}
				}
			}
			// Mode -2 with tolerance 0 only computes the determinant and stops at 0 only for an
			// exactly zero pivot; the operand becomes that plain number.
			operand.setNumber(invertMatrix(evaluator, operand.arrayGrid, solution, 0.0, -2));
			break;
		}

		case 16: {
			Operand operand = avalue[offset];
			CellGrid solution = null;
			if (!FunctionPack.toMatrix(operand))
				break;
			int cols = operand.arrayGrid.cols();
			int rows = operand.arrayGrid.rows();
			if (rows != cols) {
				operand.setError((short) 3);
				break;
			}
			for (int row = 0; row < rows; row++) {
				ComplexCell[] cells = operand.arrayGrid.row(row);
				for (int col = 0; col < cols; col++) {
					if (!cells[col].isNumber()) {
						if (cells[col].isError()) {
							setError(operand, (short) (int) cells[col].value);
							break dispatch;
						}
						setError(operand, 3);
						break dispatch;
					}
				}
			}
			// Inverts in place (mode -1). A pivot of magnitude 1e-307 or less counts as singular
			// and gives error 6. Errors here go through setError, so the result is a 1x1 error
			// grid, unlike the plain error of the determinant branch.
			if (invertMatrix(evaluator, operand.arrayGrid, solution, 1e-307, -1) == 0.0)
				setError(operand, 6);
			break;
		}

		case 17: {
			Operand left = avalue[offset];
			Operand right = avalue[offset + 1];
			if (FunctionPack.toMatrix(left) && FunctionPack.toMatrix(right)) {
				CellGrid leftMatrix = left.arrayGrid;
				int leftRows = leftMatrix.rows();
				int inner = leftMatrix.cols();
				CellGrid rightMatrix = right.arrayGrid;
				// The left column count must equal the right row count, or the result is error 3.
				if (inner != rightMatrix.rows()) {
					setError(left, 3);
					break;
				}
				int rightCols = rightMatrix.cols();
				// the row after the result is used as a buffer
				leftMatrix.resize(leftRows + 1, rightCols);
				leftMatrix.resize(leftRows, rightCols);
				ComplexCell[] buffer = leftMatrix.row(leftRows);
				for (int col = 0; col < rightCols; col++)
					buffer[col].setNumber(0.0);
				// All right cells are checked first, while left cells are checked row by row just
				// before use. An error there can leave earlier rows already replaced by their
				// products.
				for (int row = 0; row < inner; row++) {
					ComplexCell[] cells = rightMatrix.row(row);
					for (int col = 0; col < rightCols; col++) {
						if (!cells[col].isNumber()) {
							if (cells[col].isError()) {
								setError(left, (short) (int) cells[col].value);
								break dispatch;
							}
							setError(left, 3);
							break dispatch;
						}
					}
				}
				for (int row = 0; row < leftRows; row++) {
					ComplexCell[] cells = leftMatrix.row(row);
					for (int k = 0; k < inner; k++) {
						if (!cells[k].isNumber()) {
							if (cells[k].isError()) {
								setError(left, (short) (int) cells[k].value);
								break dispatch;
							}
							setError(left, 3);
							break dispatch;
						}
					}
					// Each row of products is built in the buffer and copied back afterwards,
					// because the row's own cells are still factors. Left row [1,2] and right
					// [[3,4],[5,6]] give [13,16]; writing 13 first would make the second sum
					// 13*4+2*6=64.
					for (int col = 0; col < rightCols; col++) {
						double sum = 0.0;
						for (int k = 0; k < inner; k++)
							sum += cells[k].value * rightMatrix.get(k, col).value;
						buffer[col].value = sum;
					}
					for (int col = 0; col < rightCols; col++)
						cells[col].setNumber(buffer[col].value);
				}
				break;
			}
			// If either argument does not convert, the error is reported through setArgError.
			evaluator.setArgError(2, offset);
			break;
		}

		case 18:
			if (evaluator.sumX2PY2State == null)
				evaluator.sumX2PY2State = new SumX2PY2State();
			evaluator.sumX2PY2State.evaluate(evaluator, avalue, offset);
			break;

		case 19:
			if (evaluator.sumX2MY2State == null)
				evaluator.sumX2MY2State = new SumX2MY2State();
			evaluator.sumX2MY2State.evaluate(evaluator, avalue, offset);
			break;

		case 20:
			if (evaluator.sumXMY2State == null)
				evaluator.sumXMY2State = new SumXMY2State();
			evaluator.sumXMY2State.evaluate(evaluator, avalue, offset);
			break;

		default:
			break;
		}
	}

	// Replaces the operand with a 1x1 matrix holding the error code.
	private static void setError(Operand operand, int errorCode)
	{
		FunctionPack.newMatrix(operand, 1, 1).get(0, 0).setError(errorCode);
	}

	private static void percentileInclusive(Evaluator evaluator, Operand[] operands, int offset)
	{
		// Interpolated percentile for k from 0 to 1 over the first argument's values. k may be one
		// number or a grid whose cells are each replaced, after which the result gets a copy of
		// the k grid. Needs evaluator.sortState to exist.
		Operand result = operands[offset];
		Operand kArg = operands[offset + 1];
		boolean multiple = kArg.isReference() || kArg.isGrid();
		CellGrid kValues = null;
		if (multiple || kArg.toNumber(evaluator)) {
			if (multiple) {
				if (kArg.isReference() || kArg.isGrid()) {
					kArg.ensureArray();
				}
				kValues = kArg.arrayGrid;
				for (int row = 0; row < kValues.rows(); row++) {
					for (int col = 0; col < kValues.cols(); col++) {
						ComplexCell cell = kValues.get(row, col);
						// A cell that will not convert passes its value on as the result's error
						// code; a k outside 0 to 1 gives error 6.
						if (FunctionPack.toNumber(evaluator, cell)) {
							if (cell.value < 0.0 || cell.value > 1.0) {
								result.setError((short) 6);
								return;
							}
							continue;
						}
						result.setError((short) (int) cell.value);
						return;
					}
				}
			} else if (kArg.value < 0.0 || kArg.value > 1.0) {
				result.setError((short) 6);
				return;
			}
		} else {
			evaluator.setArgError(2, offset);
			return;
		}
		evaluator.sortState.collect(evaluator, operands, offset, 1);
		if (result.isError())
			return;
		int count = result.arrayGrid.cols();
		if (count > 0) {
			ComplexCell[] sorted = result.arrayGrid.row(0);
			shellSort(sorted, count, false);
			for (int row = 0; !multiple || row < kValues.rows(); row++) {
				for (int col = 0; !multiple || col < kValues.cols(); col++) {
					ComplexCell cell = !multiple ? kArg : kValues.get(row, col);
					// Position k*(count-1) into the ascending values, interpolated linearly: 10,
					// 20, 30, 40 with k 0.5 give position 1.5 and result 25. At k 1 the fraction
					// is 0, so index+1 past the end is never read.
					double position = cell.value * (count - 1);
					int index = (int) position;
					double fraction = position - index;
					if (!multiple) {
						result.setNumber(sorted[index].value + (fraction <= 0.0 ? 0.0 : fraction * (sorted[index + 1].value - sorted[index].value)));
						return;
					}
					cell.setNumber(sorted[index].value + (fraction <= 0.0 ? 0.0 : fraction * (sorted[index + 1].value - sorted[index].value)));
				}
			}
			result.ensureArray();
			result.arrayGrid.copyFrom(kValues);
		} else {
			// No values gives error 6.
			result.setError((short) 6);
		}
	}

	public static void percentileExclusive(Evaluator evaluator, Operand[] operands, int offset)
	{
		// Percentile at position k*(count+1), counted from 1. Grid k cells are handled as in
		// percentileInclusive, except that a cell whose position exceeds count gets error 6 on its
		// own.
		Operand result = operands[offset];
		FunctionPack.toMatrix(result);
		Operand kArg = operands[offset + 1];
		boolean multiple = kArg.isReference() || kArg.isGrid();
		CellGrid kValues = null;
		if (multiple || kArg.toNumber(evaluator)) {
			if (multiple) {
				if (kArg.isReference() || kArg.isGrid()) {
					kArg.ensureArray();
				}
				kValues = kArg.arrayGrid;
				for (int row = 0; row < kValues.rows(); row++) {
					for (int col = 0; col < kValues.cols(); col++) {
						ComplexCell cell = kValues.get(row, col);
						if (FunctionPack.toNumber(evaluator, cell)) {
							if (cell.value < 0.0 || cell.value > 1.0) {
								result.setError((short) 6);
								return;
							}
							continue;
						}
						result.setError((short) (int) cell.value);
						return;
					}
				}
			} else if (kArg.value < 0.0 || kArg.value > 1.0) {
				result.setError((short) 6);
				return;
			}
		} else {
			evaluator.setArgError(2, offset);
			return;
		}
		evaluator.sortState.collect(evaluator, operands, offset, 1);
		if (result.isError())
			return;
		int count = result.arrayGrid.cols();
		if (count > 0) {
			ComplexCell[] sorted = result.arrayGrid.row(0);
			shellSort(sorted, count, false);
			int row = 0;
			while (!multiple || row < kValues.rows()) {
				int col = 0;
				while (true) {
					if (multiple && col >= kValues.cols()) {
						row++;
						break;
					}
					ComplexCell cell = multiple ? kValues.get(row, col) : kArg;
					// Values 10, 20, 30 with k 0.4 give position 1.6, so the result is 10 +
					// 0.6*(20-10) = 16.
					double position = cell.value * (count + 1);
					int index = (int) position;
					double fraction = position - index;
					if (multiple) {
						if (position > count) {
							cell.setError((short) 6);
						} else {
							// Below position 1 the lower neighbour is taken as 0, and at exactly
							// count the last value is returned.
							double before = index > 0 ? sorted[index - 1].value : 0.0;
							cell.setNumber(index < count ? before + fraction * (sorted[index].value - before) : before);
						}
						col++;
						continue;
					}
					if (position > count) {
						result.setError((short) 6);
						return;
					}
					// cell.value/step - index equals position - index, since step is 1/(count+1).
					double step = 1.0 / (count + 1);
					double previous = 0.0;
					if (index > 0)
						previous = sorted[index - 1].value;
					result.setNumber(index < count ? previous + (sorted[index].value - previous) * (cell.value / step - index) : previous);
					return;
				}
			}
			result.ensureArray();
			result.arrayGrid.copyFrom(kValues);
			return;
		}
		// No values gives error 6.
		result.setError((short) 6);
	}

	// Gauss-Jordan elimination with full pivoting; returns the determinant (0 when singular).
	// mode -2: determinant only, -1: invert in place, 0: solve into solution, 1: solve into the first row.
	private static double invertMatrix(Evaluator evaluator, CellGrid matrix, CellGrid solution, double tolerance, int mode)
	{
		int size = matrix.rows();
		int cols = matrix.cols();
		// The negative modes need a square matrix, and modes 0 and 1 need one extra column;
		// anything else returns 0 without touching the matrix.
		if (mode >= 0 && cols != size + 1 || mode < 0 && cols != size)
			return 0.0;
		// Pivot bookkeeping lives on the evaluator and only ever grows, so calls reuse the arrays;
		// each step writes its entries before reading them.
		if (size > evaluator.pivotCapacity) {
			evaluator.pivotRows = new int[size];
			evaluator.pivotColumns = new int[size];
			evaluator.pivotOrder = new int[size];
			evaluator.pivotCapacity = size;
		}
		if (mode == 0)
			solution.resize(1, size);
		ComplexCell[][] cells = matrix.cells;
		double determinant = 1.0;
		for (int step = 0; step < size; step++) {
			double pivot = 0.0;
			// Full pivoting takes the largest magnitude among cells whose row and column no
			// earlier step chose. The strict comparison keeps pivot at 0.0 when every remaining
			// cell is zero.
			for (int row = 0; row < size; row++) {
				candidates:
				for (int col = 0; col < size; col++) {
					if (step != 0) {
						for (int k = 0; k < step; k++) {
							for (int m = 0; m < step; m++)
								if (row == evaluator.pivotRows[k] || col == evaluator.pivotColumns[m])
									continue candidates;
						}
					}
					if (Math.abs(cells[row][col].value) > Math.abs(pivot)) {
						pivot = cells[row][col].value;
						evaluator.pivotRows[step] = row;
						evaluator.pivotColumns[step] = col;
					}
				}
			}
			determinant *= pivot;
			// A pivot at or below tolerance, or a product that reaches 0, returns 0 at once and
			// leaves the matrix partly reduced.
			if (Math.abs(pivot) <= tolerance || determinant == 0.0)
				return 0.0;
			int pivotRow = evaluator.pivotRows[step];
			int pivotCol = evaluator.pivotColumns[step];
			// In-place Gauss-Jordan step: the pivot row is divided by the pivot and the pivot cell
			// becomes 1/pivot. Every other row loses factor times the pivot row, while its
			// pivot-column cell becomes -factor/pivot. After all steps the square part holds the
			// inverse in pivot order.
			for (int col = 0; col < cols; col++)
				cells[pivotRow][col].value /= pivot;
			cells[pivotRow][pivotCol].value = 1.0 / pivot;
			for (int row = 0; row < size; row++) {
				double factor = cells[row][pivotCol].value;
				if (row != pivotRow) {
					cells[row][pivotCol].value = -factor / pivot;
					for (int col = 0; col < cols; col++)
						if (col != pivotCol)
							cells[row][col].value -= factor * cells[pivotRow][col].value;
				}
			}
		}
		// pivotOrder maps each pivot row to its column; modes 0 and 1 read each unknown from the
		// last column of its pivot row.
		for (int k = 0; k < size; k++) {
			evaluator.pivotOrder[evaluator.pivotRows[k]] = evaluator.pivotColumns[k];
			if (mode == 0)
				solution.get(0, evaluator.pivotColumns[k]).value = cells[evaluator.pivotRows[k]][cols - 1].value;
			else if (mode == 1)
				cells[0][evaluator.pivotColumns[k]].value = cells[evaluator.pivotRows[k]][cols - 1].value;
		}
		// the parity of the pivot permutation gives the sign of the determinant
		int swaps = 0;
		// Exchange sort of pivotOrder that counts swaps. Each swap is a transposition, so the
		// count's parity is the permutation's: rows 0 and 1 pivoted on columns 1 and 0 give one
		// swap and a negated determinant.
		for (int i = 0; i < size - 1; i++) {
			for (int j = i + 1; j < size; j++) {
				if (evaluator.pivotOrder[j] < evaluator.pivotOrder[i]) {
					int swap = evaluator.pivotOrder[j];
					evaluator.pivotOrder[j] = evaluator.pivotOrder[i];
					evaluator.pivotOrder[i] = swap;
					swaps++;
				}
			}
		}
		if ((swaps & 1) == 1)
			determinant *= -1.0;
		if (mode == 0 || mode == -1) {
			// undo the pivot permutation, using an extra column as scratch space
			matrix.resize(size, size + 1);
			// The first loop moves row pivotRows[k] to row pivotColumns[k] through column size.
			// The second moves column pivotColumns[k] to column pivotRows[k], reusing column size
			// as a vector indexed by row. In mode 0 that scratch column is the augmented one,
			// already read into solution.
			for (int col = 0; col < size; col++) {
				for (int k = 0; k < size; k++)
					cells[evaluator.pivotColumns[k]][size].value = cells[evaluator.pivotRows[k]][col].value;
				for (int k = 0; k < size; k++)
					cells[k][col].value = cells[k][size].value;
			}
			for (int row = 0; row < size; row++) {
				for (int k = 0; k < size; k++)
					cells[evaluator.pivotRows[k]][size].value = cells[row][evaluator.pivotColumns[k]].value;
				for (int k = 0; k < size; k++)
					cells[row][k].value = cells[k][size].value;
			}
			// Back to size x size, which in mode 0 also drops the augmented column.
			matrix.resize(size, size);
		}
		return determinant;
	}
}
