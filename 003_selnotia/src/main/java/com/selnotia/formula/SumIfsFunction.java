package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

public class SumIfsFunction extends BuiltinFunc {
	byte kind;

	SumIfsFunction() {
		SumIfsFunction sumIfFunc = new SumIfsFunction((byte) 0,"SumIFS",0x40000159,3,255);
		sumIfFunc.setAllRefArgs();
		sumIfFunc.writeFlags = 12320;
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
		Operand arg1 = eval.popArg();
		Operand criteriaRange = arg1.nextArg();
		Operand arg3 = criteriaRange.nextArg();
		ComplexCell criteriaArg;
		boolean isArray = arg3.isArrayValued();
		// An array-valued criteria gets its own grid, so each element's result can be written in
		// place without changing the shared source grid.
		if(isArray) {
			if(arg3.needsGrid()) {
				if(arg3.grid==arg3.arrayGrid||arg3.arrayGrid==null) {
					arg3.arrayGrid = new CellGrid();
				}
				arg3.arrayGrid.copyFrom(arg3.grid);
			}
		}
		arg3.fetch(eval);
		// The sum range must end within 1073741824 rows and 32768 columns. Otherwise, or with a
		// bad criteria or criteria range, the result becomes error 3 unless it already holds a
		// number.
		if((!isArray&&!arg3.isDouble()&&!arg3.isString()&&!arg3.isArray())||!criteriaRange.isValidRange()
				||(numArgs>=3&&(!arg1.isValidRange()||arg1.getRow()+arg1.getRowSpan()>1073741824||arg1.getCol()+arg1.getColSpan()>32768))) {
			if(!criteriaRange.isNumber()) {
				criteriaRange.setError((short) 3);// not a usable criteria or range, exit:
			}
		}else if(numArgs<3) {// default arg1=criteria_range
			arg1.assignFrom(criteriaRange);
		}
		CriteriaMatcher criteria = new CriteriaMatcher(eval.getEngine().getLookupTable());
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
				arg3.fetch(eval);// fetch again
				double sum = 0.0D;
				// The sum starts at zero, so a scan with no match yields 0.
				criteriaArg.setNumber(sum);
				if(arg3.isDouble()||arg3.isString()||arg3.isArray()) {
						eval.rangeIter.setRange(criteriaRange.sheet,criteriaRange.getRow(),criteriaRange.getCol(),criteriaRange.getRowEnd(),criteriaRange.getColEnd());
					RangeEnumerator rangeIter=eval.rangeIter;
					  if (rangeIter.hasCurrent()) {
						   eval.criteria.setCriteria(arg3);
						     iterLoop: do {				    	
							    	 if(!eval.criteria.matches(rangeIter.curCell,eval.context.options)) {
							    		 continue; //Criteria does not match, goto next cell
							    	 }
							    		 // Offsets are relative to the first criteria range. Each
							    		 // extra criteria range and the sum range is read at the
							    		 // same position. Example: criteria range starts at row 2
							    		 // and the current cell is row 5, so the sum cell is
							    		 // arg1's row + 3.
							    		 int rowOffset = rangeIter.curRow - criteriaRange.getRow();
									     int colOffset = rangeIter.curCol - criteriaRange.getCol();
							    	 // k counts the arguments after the first three, and each pair
							    	 // takes 2. For example, numArgs 7 gives k 4, which is two
							    	 // extra pairs.
							    	 int k = numArgs-3;
							    	  Operand pairArg = arg3;
									  while(k>1) {// next pair
									   k = k-2;
									   Operand criteriaRangeArg = pairArg.nextArg();// criteria_range
									   Operand criteriaArg1 = pairArg = criteriaRangeArg.nextArg();// criteria
									   criteriaArg1.fetch(eval);
									   criteria.setCriteria(criteriaArg1);
									   Cell auxcell = criteriaRangeArg.sheet.getCell(criteriaRangeArg.getRow()+rowOffset,criteriaRangeArg.getCol()+colOffset);
									   if(!criteria.matches(auxcell,eval.context.options)) {
										   continue iterLoop; //Criteria does not match, goto next cell
									   }
								  }
									  Cell sumCell = arg1.sheet.getCell(arg1.getRow()+rowOffset,arg1.getCol()+colOffset);// sum_range
									   if( sumCell!=null) {
										   if(sumCell.isDouble()) {
											 criteriaArg.numValue+=sumCell.numValue;
										   }else if(sumCell.isNumber()) {
											   criteriaArg.setNumber(sumCell.getNumber());
											   break; //stop if any error result;
										   }
									   }		
							   }while(rangeIter.advance());
						   }
				}
				 }
			 }
		 // Per-element results are copied into criteriaRange, which carries the array result.
		 if(isArray) {
		       criteriaRange.resize(arg3.arrayGrid.rows(),arg3.arrayGrid.cols());// resize the output array grid
		       criteriaRange.arrayGrid.copyFrom(arg3.arrayGrid);
		 }
	  }
 }
