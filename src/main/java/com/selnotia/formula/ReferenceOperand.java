/*
 * Marks a point in a formula's token chain where evaluation can jump, with offset deciding what
 * happens there. Codes 0x7d01 to 0x7d03 merge an array condition with one branch, and higher codes
 * merge it with both branches. Other non-zero values continue an array choice started by
 * ChooseOperand. The merged or chosen grid ends in the frame that held the condition or index,
 * which becomes the top of the stack.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

public class ReferenceOperand extends ParseNode {
	public ParseNode jump;
	short offset; // relative offset for short-circuit calcs
	static short NO_JUMP=0;

	public ParseNode copy(CopyContext context) {
		ReferenceOperand cx=new ReferenceOperand();
		cx.jump=jump;
		cx.offset=offset;
		return cx;
	}
	
	static short TYPE_FIRST=0x7d01, TYPE_ARRAY_ENTRY=0x7d02, TYPE_LAST=0x7d03, TYPE_SPECIAL_A=0x7d04, TYPE_SPECIAL_B=0x7d05;

	public void evaluate(Evaluator eval) throws InterruptedException {
		if (offset!=NO_JUMP) {
			if (offset>=TYPE_FIRST) {
				if (offset<=TYPE_LAST) {
					// An array entry whose range source is already ready needs no merge.
					if (offset==TYPE_ARRAY_ENTRY&&eval.top.rangeSource.isRangeReady()) {
						eval.nextNode=next;
						return;
					}
					applyRange(eval,eval.top.rangeSource,eval.top,null);
				} else {
					// The top frame holds the else values, its rangeSource holds the then values,
					// and that frame's rangeSource holds the condition.
					Operand rangeValue=eval.top, rangeIndex=rangeValue.rangeSource;
					applyRange(eval,rangeIndex.rangeSource,rangeIndex,rangeValue);
				}
			} else {
				// With offset 2 or -2, the index frame is two slots below the top and the scan
				// resumes at index 3. An empty frame is pushed for each unchosen index until a
				// chosen branch is found or the indices run out.
				int k=offset;
				if (k<0) k=-k;
				Operand x=eval.stack[eval.top.stackPos-k];
				ChooseOperand chooser=x.chooser;
				while (k++!=chooser.operands.length) {
					if (x.chosen.isBitSet(k)) {
						eval.nextNode=chooser.operands[k-1];
						return;
					}
					eval.allocFrame().resetValue();
				}
				loadRange(eval,x);
			}
		}
		eval.nextNode=jump instanceof FuncNode&&((FuncNode)jump).hasArrayCondition(eval)?next:jump;
	}

	/**
	 * Replaces each index with the value of the branch it names, read from the frame that many
	 * slots above rangeSource. A one-row or one-column branch is broadcast, and a cell outside the
	 * branch gets error 7.
	 */
	public void loadRange(Evaluator eval,Operand rangeSource) {
		CellGrid values=rangeSource.arrayGrid;
		int numRows=values.rows(), numCols=values.cols();
		ChooseOperand chooser=rangeSource.chooser;
		rangeSource.chooser=null;
		if (numRows>1||numCols>1) { // array
			for (int row=numRows; --row>=0; ) {
				ComplexCell[] dstRow=values.row(row);
				for (int col=numCols; --col>=0; ) {
					ComplexCell indexCell=dstRow[col];
					int index=(int)indexCell.value;
					Operand operand=eval.stack[rangeSource.stackPos+index];
					operand.ensureGrid();
					CellGrid sourceArray=operand.grid;
					int sourceRows=sourceArray.rows(), sourceCols=sourceArray.cols();
					int i=sourceRows==1?0:row; // vectors
					int j=sourceCols==1?0:col; 
					if (i<sourceRows&&j<sourceCols) {
						indexCell.copyFrom(sourceArray.cell(i,j));
					} else indexCell.setError((short) 7);
				}
			}
		} else {
			// single index
			ComplexCell indexCell=values.cell(0,0);
			// A single index takes the whole branch grid, resizing the result to fit.
			int index=(int)indexCell.value;
			Operand sourceOperand=eval.stack[rangeSource.stackPos+index];
			sourceOperand.ensureGrid();
			CellGrid sourceTable=sourceOperand.grid;
			int rows=sourceTable.rows(), cols=sourceTable.cols();
			values.resize(rows,cols);
			while (--rows>=0) {
				ComplexCell[] dstRow=values.row(rows), srcRow=sourceTable.row(rows);
				for (int j=cols; --j>=0; ) dstRow[j].copyFrom(srcRow[j]); 
			}
		}
		// Setting top back to rangeSource drops the branch frames above it.
		eval.top=rangeSource;
	}

	
	/**
	 * Merges the condition grid in rangeSource with the then values in rangeTarget and any else
	 * values in rangeValue.
	 */
	public void applyRange(Evaluator eval,Operand rangeSource,Operand rangeTarget,Operand rangeValue) {
		CellGrid ranges=rangeSource.grid;
		int rangeRows=ranges.rows(), rangeCols=ranges.cols();

		if (rangeRows>1||rangeCols>1) { // array
			rangeTarget.ensureArray();
			CellGrid expandedTable=rangeTarget.arrayGrid;
			int expandedRows=expandedTable.rows(), expandedCols=expandedTable.cols();

			CellGrid valueTable=null;
			int valueRows=0, valueCols=0;

			if (rangeValue!=null) { // evaluate values
				rangeValue.prepare(eval);
				valueTable=rangeValue.grid;
				valueRows=valueTable.rows();
				valueCols=valueTable.cols();
			}
			// The then-table's size was read before this resize. Loops run downward so row 0 and
			// column 0, the broadcast sources, are overwritten last; with a 2x3 condition and a
			// 1x3 then-table, cell (1,2) copies (0,2).
			expandedTable.resize(rangeRows,rangeCols);	
			for (int row=rangeRows; --row>=0;) {
				ComplexCell[] srcRow=ranges.row(row), dstRow=expandedTable.row(row);
				for (int col=rangeCols; --col>=0;) {
					ComplexCell indices=srcRow[col];
					ComplexCell cell=dstRow[col];
					if (indices.isBoolean()||indices.isNumber()) {
						if (indices.getBoolean()) {
							if (row<expandedRows&&col<expandedCols) {
								// value already in place
							} else {
								if ((row<expandedRows||expandedRows==1)&&(col<expandedCols||expandedCols==1)) {
									int i=expandedRows==1?0:row; // vectors
									int j=expandedCols==1?0:col; 
									ComplexCell sourceCell=expandedTable.cell(i,j);
									cell.copyFrom(sourceCell);
								} else cell.setError((short) 7);
							}
						} else {
							if (rangeValue==null) cell.setBoolean(false);
							else {
								if (row<valueRows&&col<valueCols) {
									cell.copyFrom(valueTable.cell(row,col));
								} else if ((row<valueRows||valueRows==1)&&(col<valueCols||valueCols==1)) {
									int i=valueRows==1?0:row; // vectors, apply in both directions
									int j=valueCols==1?0:col; 
									cell.copyFrom(valueTable.cell(i,j));
								} else cell.setError((short) 7);
							}
						}
					} else if (indices.isError()) cell.setError(indices.getErrorCode());
					else cell.setError((short) 3);
				}
			}
			// After the swap, rangeSource carries the merged table as type 10 and rangeTarget gets
			// rangeSource's old grid.
			rangeTarget.arrayGrid=rangeSource.arrayGrid;
			rangeTarget.type=0;
			rangeSource.arrayGrid=expandedTable;
			rangeSource.type=10;
		} else { // non-array case
			// A single condition copies the whole then or else grid; false with no else values
			// gives FALSE.
			Operand valueholder=ranges.cell(0,0).getBoolean()?rangeTarget:rangeValue;
			if (valueholder!=null) {
				valueholder.ensureGrid();
				CellGrid values=valueholder.grid;
				int numRows=values.rows(), numCols=values.cols();
				rangeSource.resize(numRows,numCols);
				CellGrid expandedTable=rangeSource.arrayGrid;
				for (int row=numRows; --row>=0; ) {
					ComplexCell[] dstRow=expandedTable.row(row);
					ComplexCell[] srcRow=values.row(row);
					for (int col=numCols; --col>=0; ) {
						dstRow[col].copyFrom(srcRow[col]);
					}
				}
			} else rangeSource.setBoolean(false);
		}
		eval.top=rangeSource;
	}

	public void replaceChild(ParseNode op1, ParseNode op2) {
		super.replaceChild(op1,op2);
		if (jump==op1) jump=op2;
	}
	
	public ReferenceOperand() {
		super((short) 25,0);
	}

	public void write(FormulaBinaryCodec writer) {
		writer.writeOpcode(getOpcode());
		writer.writeLength(8);
		writer.writeChild(jump,-1);
	}
}
