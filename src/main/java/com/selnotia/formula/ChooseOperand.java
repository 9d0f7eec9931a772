/*
 * Selects one of its operand branches by an index on top of the evaluator stack. With an array of
 * indices it marks each chosen index in a bitmask and pushes an empty frame for each unchosen one
 * before it. It then starts the first chosen branch, and ReferenceOperand.evaluate continues with
 * the rest through chooser. A scalar index runs only its branch, then continues at jump.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

public class ChooseOperand extends ReferenceOperand {
		public ParseNode[] operands;
		short index;
	
	public ParseNode copy(CopyContext context) {
		ChooseOperand cs=new ChooseOperand();
		cs.jump=jump;
		int count=operands.length;
		cs.operands=new ParseNode[count];
		for(int i=0;i<count;i++) cs.operands[i]=operands[i];
		cs.index=index;
		return cs;
	}
	
	public ChooseOperand() {

	}
	
	public void evaluate(Evaluator eval) throws InterruptedException {
		if (index!=NO_JUMP) {
			Operand x=eval.top;
			x.ensureArray();
			CellGrid values=x.arrayGrid;
			CharBuffer mask=x.chosen;
			if (mask==null) mask=x.chosen=new CharBuffer();
			mask.ensureSize(operands.length+1);
			scan: {
				// Indices run from 1 to the operand count. With 3 operands, {2,3} sets bits 2 and
				// 3, pushes one empty frame for index 1, and starts operands[1]. A bad index or a
				// non-number cell leaves the block for the scalar path.
				for (int i=values.rows(); --i>=0; ) {
					ComplexCell[] row=values.row(i);
					for (int j=values.cols(); --j>=0; ) {
						ComplexCell cell=row[j];
						if (cell.isNumber()) {
							int k=(int)cell.value;
							if (k>0&&k<=operands.length) {
								mask.setBit(k,true);
							} else {
								x.setError((short) 3);
								break scan;
							}
						} else {
							x.copyFrom(cell);
							break scan;
						}
					}
				}

				int start=1;
				while (!mask.isBitSet(start)) {
					eval.allocFrame().resetValue();
					++start;
				}

				x.chooser=this;
				eval.nextNode=operands[start-1];
				return;
			}
		}
		// a non-matching cell or a bad index falls through to the scalar evaluation
		Operand x=eval.peekFrame();
		if (x.evaluateIndex(eval)) {
			int k=(int)x.value;
			if (k>0&&k<=operands.length) {
				eval.nextNode=operands[k-1];
				return;
			}
			x.setError((short) 3);
		}
		eval.nextNode=jump;
		eval.popFrame();
	}

	public void replaceChild(ParseNode op1, ParseNode op2) {
		super.replaceChild(op1,op2);
		if (operands!=null) {for (int i=operands.length; --i>=0; ) if (operands[i]==op1) operands[i]=op2;}
	}
	
	public void write(FormulaBinaryCodec writer) {
		writer.writeOpcode(getOpcode());
		writer.writeLength(4);
		int count=operands.length;
		writer.writeCount(count);
		for (int i=0; i<count; i++)
			writer.writeChild(operands[i],(i+1)*2);
		writer.writeChild(jump,(count+1)*2);
	}

	
}
