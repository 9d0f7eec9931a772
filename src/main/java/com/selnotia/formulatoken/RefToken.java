/*
 * Handles the book-and-sheet part of 3-D reference tokens as text, in binary form and when they
 * are copied. appendName picks the book and sheet names, and appendPrefix builds the text in a new
 * slot of the EvalStack. writeTo emits either a pooled area index or the book index and sheet
 * numbers. Equality and hashing both use the identity of refArea, so two tokens match only when
 * they share one Area object; copyArea keeps this by taking its area from the target book's pool.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;

/**
 * Base of the tokens that carry a 3-D reference: a range of sheets in some book (refArea). The
 * book and sheet part is written before the token's own operand.
 */
public abstract class RefToken extends FormulaToken {

  /** Flag of formulas that refer to a book that is not loaded. */
  static final int FLAG_UNRESOLVED_BOOK=0x100;

  /**
   * Compared and hashed by identity, never by content.
   */
  public Area refArea;

  protected RefToken(Area area,short opcode,int paramSize){
    super(opcode,paramSize);
    refArea=area;
  }

  /**
   * The sheet range for a copy made in ctx. Within one book the range is kept. Copied into
   * another book, the range is registered in that book's pool: a reference to the source book
   * then points at the target book when the copy maps it there, and any other book stays as it is.
   */
  protected Area copyArea(CopyContext ctx){
    Workbook target=ctx.getTargetBook();
    if(target==null||!ctx.isCrossWorkbook())
      return refArea;
    // A cross-book copy must register its range in the target book's own pool, so the copied
    // token's identity-based equality holds there.
    AreaPool pool=AreaPool.forBook(target);
    Ref3d ref=refArea.ref;
    Ref3d copied;
    int first=refArea.firstSheet,last=refArea.lastSheet;
    if(ref.workbook!=null&&ref.workbook==ctx.getSourceBook()&&ctx.getTargetSheet()!=null
        &&first==last&&ctx.getSourceSheet()!=null&&first==ctx.getSourceSheet().getSheetNumber()){
      // the copied sheet itself: the reference follows it to the target sheet
      copied=pool.getRef(target);
      first=last=ctx.getTargetSheet().getSheetNumber();
    }
    else if(ref.workbook!=null){
      // A reference to any other loaded book keeps pointing at that book.
      copied=pool.getRef(ref.workbook);
    }
    else{
      // An unloaded book is registered by its Ref3d, which keeps its name and sheet names.
      copied=pool.getRef(ref);
    }
    return pool.getArea(copied,first,last);
  }

  @Override
  public boolean isEqualTo(FormulaToken other){
    if(!super.isEqualTo(other))
      return false;
    // Identity comparison, matching writeHash's use of identityHashCode.
    return refArea==((RefToken)other).refArea;
  }

  @Override
  public int getFlags(){
    // Adds 0x100 whenever the referenced book is not loaded.
    return super.getFlags()|(refArea.ref.unresolved?FLAG_UNRESOLVED_BOOK:0);
  }

  @Override
  public void writeHash(Hasher hash){
    super.writeHash(hash);
    hash.add(System.identityHashCode(refArea));
  }

  @Override
  public void setUsed(){
    refArea.setUsedIndexFlag();
  }

  /**
   * Pushes a new slot holding the sheet prefix: "[Book]Sheet!", "Sheet1:Sheet3!" or "Book!" for a
   * book-level reference. Names that need it are quoted ('My Sheet'!). A null sheet with a null
   * book pushes an empty slot.
   */
  protected void appendPrefix(EvalStack est,String bookName,String firstSheet,String lastSheet){
    // The slot is taken even when nothing is written, so each call pushes exactly one slot.
    CharBuffer sb=est.slots[++est.index];
    if(bookName==null&&firstSheet==null)
      return;
    // One pair of quotes surrounds the whole prefix when any part needs them. "My Sheet" gives 'My
    // Sheet'!, while [Book.xlsx]Sheet1! needs none because dots are allowed.
    boolean quote=needsQuotes(bookName)||needsQuotes(firstSheet)||needsQuotes(lastSheet);
    if(quote)
      sb.append('\'');
    if(bookName!=null){
      // Brackets are written only when a sheet follows, so a book-level reference reads Book!
      // without them.
      if(firstSheet!=null)
        sb.append('[');
      appendQuoted(sb,bookName,quote);
      if(firstSheet!=null)
        sb.append(']');
    }
    if(firstSheet!=null){
      appendQuoted(sb,firstSheet,quote);
      if(lastSheet!=null){
        sb.append(':');
        appendQuoted(sb,lastSheet,quote);
      }
    }
    if(quote)
      sb.append('\'');
    sb.append('!');
  }

  private static void appendQuoted(CharBuffer sb,String s,boolean quoted){
    for(int i=0;i<s.length();i++){
      char c=s.charAt(i);
      // Inside quotes an apostrophe is doubled: Bob's becomes 'Bob''s'.
      if(quoted&&c=='\'')
        sb.append('\'');
      sb.append(c);
    }
  }

  /**
   * A sheet or book name needs quotes unless it is a plain identifier that does not start with a
   * digit.
   */
  static boolean needsQuotes(String s){
    if(s==null)
      return false;
    // An empty name, or one starting with a digit such as 1st, always needs quotes.
    if(s.length()==0||Character.isDigit(s.charAt(0)))
      return true;
    for(int i=0;i<s.length();i++){
      char c=s.charAt(i);
      if(!Character.isLetterOrDigit(c)&&c!='_'&&c!='.')
        return true;
    }
    return false;
  }

  /**
   * Pushes the prefix of the sheet range. The book is named when it is not the book being
   * formatted. A range whose sheets are gone shows #REF.
   */
  @Override
  public void appendName(EvalStack est){
    Ref3d ref=refArea.ref;
    // Only the book being formatted is left unnamed; a book that is not loaded is always named.
    String book=ref.workbook==est.workbook&&ref.workbook!=null?null:ref.getBookName();
    int first=refArea.firstSheet,last=refArea.lastSheet;
    // -2 at either end marks a book-level reference, written as Book! with no sheet. Any other
    // negative value means the sheets are gone.
    if(first==-2||last==-2){
      appendPrefix(est,book,null,null);
    }
    else if(first<0||last<0){
      appendPrefix(est,book,"#REF",null);
    }
    else{
      // The last sheet is shown only when it lies beyond the first, so a range of one sheet shows
      // a single name.
      appendPrefix(est,book,ref.getSheetName(first),last>first?ref.getSheetName(last):null);
    }
  }

  /**
   * Legacy: the opcode and the index of the sheet range. Otherwise: the opcode, the book index
   * (negative for the book being written), the first and last sheet and eight reserved bytes.
   */
  @Override
  public void writeTo(BiffWriter bw){
    bw.writeToken(getOpcode());
    if(bw.legacyFormat){
      bw.writeUnsignedShort(refArea.getLegacyNewIndex());
    }
    else{
      Ref3d ref=refArea.ref;
      // The book index is the legacy index plus one, negated for the book being written. The plus
      // one keeps a sign even at index 0: index 0 gives -1 for the book being written and 1 for
      // another book.
      int book=ref.getLegacyNewIndex()+1;
      if(ref.workbook==bw.workbook)
        book=-book;
      bw.writeShort(book);
      bw.writeShort(refArea.firstSheet);
      bw.writeShort(refArea.lastSheet);
      bw.writeZeros(8);
    }
  }

  /**
   * The book the sheet range lies in; null when the book is not loaded.
   */
  Workbook getSheet(){
    return refArea.ref.workbook;
  }

  Area getArea(){
    return refArea;
  }

  void setArea(Area area){
    refArea=area;
  }
}
