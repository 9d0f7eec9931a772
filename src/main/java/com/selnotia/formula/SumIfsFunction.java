package com.selnotia.formula;

import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

public class SumIfsFunction extends BuiltinFunc {
	byte kind;

	SumIfsFunction() {
		this((byte) 0,"SumIFS",0x40000159,3,255);
		setAllRefArgs();
		writeFlags = 12320;
	}

	public SumIfsFunction(byte kind,String name,int id,int minArgs,int maxArgs) {
		super(name,id,true,0x1e2,minArgs,maxArgs,(short) -1);
		this.kind = kind;
	}

	/**
	 * Arguments chain through nextArg: arg1 is the sum range, then the first criteria range, then
	 * its criteria. Any further criteria_range/criteria pairs follow arg3.
	 */
	public void evaluate(Evaluator eval,int numArgs) {
		Operand arg1 = eval.firstArg();
		Operand criteriaRange = arg1.next();
		Operand arg3 = criteriaRange.next();
		ComplexCell criteriaArg;
		boolean isArray = arg3.isGrid();
		// An array-valued criteria gets its own grid, so each element's result can be written in
		// place without changing the shared source grid.
		if(isArray) {
			if(arg3.type == Operand.GRID) {
				if(arg3.grid==arg3.arrayGrid||arg3.arrayGrid==null) {
					arg3.arrayGrid = new CellGrid();
				}
				arg3.arrayGrid.copyFrom(arg3.grid);
			}
		}
		arg3.resolve(eval);
		// The sum range must end within 1073741824 rows and 32768 columns. Otherwise, or with a
		// bad criteria or criteria range, the result becomes error 3 unless it already holds an
		// error.
		if((!isArray&&!arg3.isNumber()&&!arg3.isText()&&!arg3.isBoolean())||!criteriaRange.isReference()
				||(numArgs>=3&&(!arg1.isReference()||arg1.getFirstRow()+arg1.getRowCount()>1073741824||arg1.getFirstCol()+arg1.getColCount()>32768))) {
			if(!arg1.isError()) {
				arg1.setError((short) 3);// not a usable criteria or range, exit:
			}
			return;
		}else if(numArgs<3) {// default arg1=criteria_range
			arg1.copyOperand(criteriaRange);
		}
		CriteriaMatcher criteria = new CriteriaMatcher();
		Operand resultArg =arg3;
		// Array criteria run one full scan per element. A scalar criteria runs a single scan.
		for (int row = 0; row < (isArray?arg3.arrayGrid.rows():1); ++row) {
			for (int col = 0; col < (isArray?arg3.arrayGrid.cols():1); ++col) {
				if(isArray) {
					ComplexCell resultCell = arg3.arrayGrid.cell(row,col);
					resultArg.copyFrom(resultCell);// current criteria element
					criteriaArg = resultCell;
				}else {
				  criteriaArg = arg1;
				}
				arg3.resolve(eval);// fetch again
				double sum = 0.0D;
				// The sum starts at zero, so a scan with no match yields 0.
				criteriaArg.setNumber(sum);
				if(arg3.isNumber()||arg3.isText()||arg3.isBoolean()) {
						eval.rangeIter.setRange(criteriaRange.sheet,criteriaRange.getFirstRow(),criteriaRange.getFirstCol(),criteriaRange.getLastRow(),criteriaRange.getLastCol());
					RangeEnumerator rangeIter=eval.rangeIter;
					  if (rangeIter.hasCurrent()) {
						   eval.criteria.setCriteria(arg3);
						     iterLoop: do {				    	
							    	 if(!eval.criteria.matches(rangeIter.curCell)) {
							    		 continue; //Criteria does not match, goto next cell
							    	 }
							    		 // Offsets are relative to the first criteria range. Each
							    		 // extra criteria range and the sum range is read at the
							    		 // same position. Example: criteria range starts at row 2
							    		 // and the current cell is row 5, so the sum cell is
							    		 // arg1's row + 3.
							    		 int rowOffset = rangeIter.curRow - criteriaRange.getFirstRow();
									     int colOffset = rangeIter.curCol - criteriaRange.getFirstCol();
							    	 // k counts the arguments after the first three, and each pair
							    	 // takes 2. For example, numArgs 7 gives k 4, which is two
							    	 // extra pairs.
							    	 int k = numArgs-3;
							    	  Operand pairArg = arg3;
									  while(k>1) {// next pair
									   k = k-2;
									   Operand criteriaRangeArg = pairArg.next();// criteria_range
									   Operand criteriaArg1 = pairArg = criteriaRangeArg.next();// criteria
									   criteriaArg1.resolve(eval);
									   criteria.setCriteria(criteriaArg1);
									   ComplexCell auxcell = eval.readCell(criteriaRangeArg.sheet,criteriaRangeArg.getFirstRow()+rowOffset,criteriaRangeArg.getFirstCol()+colOffset);
									   if(!criteria.matches(auxcell)) {
										   continue iterLoop; //Criteria does not match, goto next cell
									   }
								  }
									  ComplexCell sumCell = eval.readCell(arg1.sheet,arg1.getFirstRow()+rowOffset,arg1.getFirstCol()+colOffset);// sum_range
									   if( sumCell!=null) {
										   if(sumCell.isNumber()) {
											 criteriaArg.value+=sumCell.value;
										   }else if(sumCell.isError()) {
											   criteriaArg.setError(sumCell.getError());
											   break; //stop if any error result;
										   }
									   }		
							   }while(rangeIter.advance());
						   }
				}
				 }
			 }
		 // Per-element results are copied into arg1, the result slot, which carries the array result.
		 if(isArray) {
		       arg1.resize(arg3.arrayGrid.rows(),arg3.arrayGrid.cols());// resize the output array grid
		       arg1.arrayGrid.copyFrom(arg3.arrayGrid);
		 }
	  }
 }
