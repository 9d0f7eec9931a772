/*
 * Routes evaluation after a condition either to next, the true branch, or to jump. When offset is
 * set, the condition is an array whose cells are scanned for true and false values so both
 * branches can run. Otherwise the single value on the stack picks one branch.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.ComplexCell;

public class ConditionOperand extends ReferenceOperand {
	boolean skipNext;

	public ParseNode copy (CopyContext context) {
		ConditionOperand cy=new ConditionOperand();
		cy.jump=jump;
		cy.offset=offset;
		cy.skipNext=skipNext;
		return cy;
	}
	
	public void evaluate(Evaluator eval) throws InterruptedException {
		if (offset!=NO_JUMP) {
			Operand x=eval.top;
			x.ensureGrid();
			CellGrid values=x.grid;
			boolean trueFound=false;
			boolean falseFound=false;
			boolean hasMagic=false;
			boolean hasIndices=false;
			int numRows=values.rows();
			int numCols=0;
			for (int row=numRows; --row>=0; ) {
				ComplexCell[] argumentRow=values.row(row);
				for (int col=numCols=values.cols(); --col>=0; ) {
					ComplexCell argument=argumentRow[col];
					if (argument.isSpecial()) {
						hasMagic=true;
						// note; we don't break here; 
					}
					if (argument.type==4&&argument.value>=1&&argument.value<=7) hasIndices=true;
					if (argument.isBoolean()||argument.isNumber()) {
						if (argument.getBoolean()) trueFound=true;
						else falseFound=true;
					}   							
				}
			}
			// A single special cell, or a cell of type 4 whose value is from 1 to 7, skips both
			// branches. It does this by going to the jump of the last node before jump when that
			// node is a ReferenceOperand.
			if ((hasMagic||hasIndices)&&numRows==1&&numCols==1) {
				ParseNode node=next;
				while (node.next!=jump) node=node.next; // we must find exit point
				eval.nextNode=node instanceof ReferenceOperand?((ReferenceOperand)node).jump:jump;
			} else {
				x.finishCond(trueFound,falseFound);
				if (trueFound) eval.nextNode=next;
				else {
					eval.nextNode=jump;
					// Unless skipNext is set, an empty frame stands in for the skipped true
					// branch.
					if (!skipNext) eval.allocFrame().resetValue();
				}  
			}
		} else {
			Operand x=eval.peekFrame();
			if (x.isGrid()) { eval.nextNode=next; return; } // an array condition takes both branches
			if (x.isText()) x.setError(3);
			if (x.isBoolean()||x.evaluateCond(eval,false)) {
				if (x.getBoolean()) eval.nextNode=next;
				else {
					if (skipNext) eval.popFrame();
					eval.nextNode=jump;
				}
			} else {
				eval.popFrame();
				ParseNode node=next;
				while (node.next!=jump) node=node.next;
				eval.nextNode=node instanceof ReferenceOperand?((ReferenceOperand)node).jump:jump;
			}
		}
	}

	public void write(FormulaBinaryCodec writer) {
		writer.writeOpcode(getOpcode());
		writer.writeLength(2);
		ParseNode node=jump;
		if (skipNext) {
			node=next;
			while (node.next!=jump) node=node.next;
		}
		writer.writeChild(node,0);
	}
}
