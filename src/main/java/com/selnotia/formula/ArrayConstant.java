/*
 * Holds a constant array from a formula as a grid of cells. Evaluation pushes that grid as one
 * operand, unparsing prints it in braces, and binary writing emits the token while the grid data
 * goes to a separate codec.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;

public class ArrayConstant extends ParseNode {
	public CellGrid values;

	public int getFlags() {
		return super.getFlags()|0x40000;
	}
	
	public ParseNode copy(CopyContext context) {
		// Passing false makes the copy refer to the same grid instead of building a new one.
		return  new ArrayConstant(values,false,getOpcode(),getId());
	}
	
	public boolean equalsNode(ParseNode other) {
		if (!super.equalsNode(other))
			return false;
		ArrayConstant otherArray=(ArrayConstant)other; 
		return values.sameAs(otherArray.values);
	}

	public void evaluate(Evaluator eval) {
		eval.nextNode=next;
		Operand x=eval.allocFrame();
		x.grid=values;
		x.type=9;
	}

  public void hashInto(CellReference ref) {
	  super.hashInto(ref);
	  // Only the dimensions enter the hash, so a 2x3 and a 3x2 grid both add 5; equalsNode still
	  // compares contents.
	  ref.mixHash(values.cols()+values.rows());
  }

	public ArrayConstant(CellGrid values,boolean copy,short opcode,int attr) {
		super(opcode,attr);
		this.values=values;
		if (copy) {
		    this.values=new CellGrid();
		    this.values.copyFrom(values);
		}
	}

    public void unparse(Unparser writer) {
		CharBuffer pre = writer.buffers[++writer.top];
		pre.append('{');
		// Cell (0,0) is read before any bound check, so the grid must hold at least one cell. With
		// separators ',' and ';', a 2x2 grid of 1, 2, "a", 3 prints as {1,2;"a",3}.
		for (int row=0,cols=0; ; ) {
			ComplexCell value=values.cell(row,cols);
			boolean isString=value.isText();
			if (isString) pre.append('\"'); 
			writer.appendValue(pre,value);
			if (isString) pre.append('\"');
			if (++cols<values.cols()) pre.append(writer.colSeparator);
			else {
				if (++row>=values.rows()) break; 
				cols=0;
				pre.append(writer.rowSeparator);
			}
		}
		pre.append('}');
	}
	
	public void write(FormulaBinaryCodec writer) {
		short baseOpcode=getOpcode();
		writer.writeWord(baseOpcode!=32?baseOpcode:0x60);
		
		if (writer.biffVersion==3)
		writer.writeByte(0x0e);
		else writer.writeByte(0x07);
		// The side codec is made once per writer, so later array constants append their grids to
		// the same buffer.
		if (writer.extra==null) {
			writer.extra=new FormulaBinaryCodec(new byte[128]);
			writer.extra.sheetIndex=writer.sheetIndex;
			writer.extra.biffVersion=writer.biffVersion;
		}
		writer.extra.writeGrid(values);
	}
}
