package com.selnotia.util;

/**
Character set covering a fixed list of Unicode ranges
**/
public class UnicodeCharSet extends CharSetBase
{
	@Override
	protected void defineRanges()
	{
		// 0x0000-0x036F Basic Latin,Latin-1 Supplement,Latin Extended-A,Latin Extended-B,
		// IPA Extensions,Spacing Modifier Letters,Combining Diacritical Marks
		addRange((char)0x0000, (char)0x036F, "");
		// 0x1E00-0x1EFF Latin Extended Additional
		addRange((char)0x1E00, (char)0x1EFF, "");
		// 0x2000-0x267F General Punctuation,Superscripts and Subscripts,
		// Currency Symbols, Combining Diacritical Marks for Symbols,Letterlike Symbols,
		// Number Forms,Arrows,Mathematical Operators,Miscellaneous Technical,
		// Control Pictures,Optical Character Recognition,Enclosed Alphanumerics,
		// Box Drawing,Block Elements,Geometric Shapes,Miscellaneous Symbols
		addRange((char)0x2000, (char)0x267F, "");
		// 0x2700-0x27BF Dingbats
		addRange((char)0x2700, (char)0x27BF, "");
		// 0x2800-0x28FF Braille Patterns
		addRange((char)0x2800, (char)0x28FF, "");
    // 0xFB00-0xFB4F Alphabetic Presentation Forms
		addRange((char)0xFB00, (char)0xFB4F, "");
		// 0xFE20-0xFE2F Combining Half Marks
		addRange((char)0xFE20, (char)0xFE2F, "");
		// 0xFE50-0xFE6F Small Form Variants
		addRange((char)0xFE50, (char)0xFE6F, "");
		// 0xFF00-0xFFEF Halfwidth and Fullwidth Forms
		addRange((char)0xFF00, (char)0xFFEF, "");
		
		addCategory("");
		addAlias("");
	}

  public static UnicodeCharSet getInstance(Workbook wb)
  {
    int licenseKey = (wb != null ? wb.getLicenseKey() : 0);
    return getInstanceForId(wb, licenseKey);
  }

  public static UnicodeCharSet getInstanceForId(Workbook wb, int licenseKey)
  {
    if (licenseKey == 0) licenseKey = BookSupport.defaultKey();
    if (!BookSupport.isValidKey(licenseKey)) licenseKey = 0x1598AE;
    UnicodeCharSet cliCS = null;
    // get the character set for the workbook if possible
    BookRecord rec = ((wb != null) ? wb.allocateRecord(typeId(), licenseKey, licenseKey) : null);
    if (rec == null)
    {
      cliCS = new UnicodeCharSet();
      cliCS.initialize(licenseKey);
      if (wb != null) wb.releaseRecord(cliCS);
    }
    else
    {
      cliCS = (UnicodeCharSet)rec;
    }
    return cliCS;
  }
	
}
