/*
 * Classifies each character of a text buffer into bit-flag types and uses those types to pick a
 * paragraph direction, adjust digits and separators, and rebuild a line's text run by run.
 * Per-character types come from lazily built 257-entry tables, one per high byte of the char, held
 * in a static array shared by every instance. analyze fills the type array and sets summary flags
 * in its first entry, and later steps read those flags. reorderRuns then calls applyJoining and
 * substituteDigits, which both edit that same array. Instances are pooled per locale key through
 * getInstance.
 */
package com.selnotia.font;

import java.text.BreakIterator;
import java.util.Locale;

public class TextAnalyzer extends com.selnotia.util.BookRecord {
	/**
	 * Set once by the static initializer and passed as the first key to every BookRecord
	 * constructor and pool lookup, so pooled instances are found by this id plus the locale passed
	 * twice.
	 */
	private static int defaultLocaleId;
	/**
	 * Fallback pool used when there is no owner or the owner returns no record, and guarded by
	 * synchronizing on the pool itself.
	 */
	private static com.selnotia.util.RecordPool instancePool = new com.selnotia.util.RecordPool(4);
	// Character class tables indexed by the high byte of a char; slot 256 holds a checksum used to share equal tables
	private static int[][] blockTypes = new int[256][];
	/**
	 * Locale key used to pick the BreakIterator locale and, by its low 11 bits, the digit and
	 * direction rules in applyJoining and substituteDigits.
	 */
	public int localeId;
	/**
	 * Created on first need in analyze and then kept, so each instance builds at most one line
	 * iterator for its locale.
	 */
	public BreakIterator lineBreaker;

	protected TextAnalyzer(int locale) {
		super(getDefaultLocaleId(), locale, locale);
		localeId = locale;
	}

	/**
	 * Uses the owner's license key as the locale, so getInstance(owner, int) is called with a
	 * non-zero key unless the owner reports zero.
	 */
	public static TextAnalyzer getInstance(com.selnotia.util.Workbook owner) {
		return getInstance(owner, owner.getLicenseKey());
	}

	public static TextAnalyzer getInstance(int locale) {
		return getInstance(null, locale);
	}

	/**
	 * Looks in the owner first, then in the shared pool, and builds a new instance only when both
	 * return null.
	 */
	public static TextAnalyzer getInstance(com.selnotia.util.Workbook owner, int locale) {
		// Zero means no locale was given: the owner's key is used, or the library default when
		// there is no owner.
		if (locale == 0) {
			locale = owner != null ? owner.getLicenseKey() : com.selnotia.util.BookSupport.defaultKey();
		}

		// Keys rejected by isValidKey are replaced by one fixed key, so the lookups below always
		// run with a key that passed the check or with that fallback.
		if (!com.selnotia.util.BookSupport.isValidKey(locale)) {
			locale = 1415342;
		}

		TextAnalyzer result = null;
		com.selnotia.util.BookRecord ref = owner != null ? owner.allocateRecord(getDefaultLocaleId(), locale, locale) : null;
		if (ref == null) {
			synchronized(instancePool) {
				if ((ref = instancePool.allocate(getDefaultLocaleId(), locale, locale)) == null) {
					// A newly built instance is passed to instancePool.release straight away,
					// under the same lock as the failed allocate.
					instancePool.release((result = new TextAnalyzer(locale)));
				} else {
					result = (TextAnalyzer)ref;
				}

				// The instance, whether new or from the pool, is also passed to
				// owner.releaseRecord when there is an owner.
				if (owner != null) {
					owner.releaseRecord(result);
				}
			}
		} else {
			result = (TextAnalyzer)ref;
		}

		return result;
	}

	/**
	 * Builds the type table for the 256 chars whose high byte is blockNumber by OR-ing masks from
	 * every code range that overlaps the block, so later marks add bits to earlier ones and never
	 * clear them.
	 */
	protected void buildTable(int blockNumber) {
		// For example, block 3 spans chars 768 to 1023, so only the range checks overlapping that
		// span touch the table.
		int blockStart = blockNumber << 8;
		int blockEnd = (blockNumber << 8) + 255;
		int[] table = new int[257];
		// Each if below keeps only ranges that overlap the block, and the mark helpers clip again
		// to the block's own span.
		if (blockStart <= 127) {
			markRange(blockNumber, table, 0, 32, 1835008);
			markRange(blockNumber, table, 33, 44, 131072);
			markRange(blockNumber, table, 45, 45, 262144);
			markRange(blockNumber, table, 46, 127, 131072);
			markPairs(blockNumber, table, "&&@@AZaz", 32);
			markRange(blockNumber, table, 48, 57, 128);
			markChars(blockNumber, table, "/", 1024);
			markChars(blockNumber, table, "#$%+-", 2048);
			markChars(blockNumber, table, ",.:", 4096);
			markRange(blockNumber, table, 9, 9, 16384);
			markRange(blockNumber, table, 32, 32, 32768);
		}

		if (blockStart <= 767 && blockEnd >= 128) {
			markRange(blockNumber, table, 128, 767, 131072);
			markPairs(blockNumber, table, "\u00c0\u00d6\u00d8\u00f6\u00f8\u00ff\u0101?", 32);
			markChars(blockNumber, table, "\u00b2\u00b3\u00b9", 128);
			markPairs(blockNumber, table, "\u00a2\u00a5\u00b0\u00b1", 2048);
			markRange(blockNumber, table, 160, 160, 32768);
		}

		if (blockStart <= 879 && blockEnd >= 768) {
			markRange(blockNumber, table, 768, 879, 2490400);
			markRange(blockNumber, table, 864, 865, 4194304);
		}

		if (blockStart <= 1023 && blockEnd >= 880) {
			markRange(blockNumber, table, 880, 1023, 131104);
		}

		if (blockStart <= 1279 && blockEnd >= 1024) {
			markRange(blockNumber, table, 1024, 1279, 131104);
			markRange(blockNumber, table, 1156, 1158, 2359296);
		}

		if (blockStart <= 1423 && blockEnd >= 1280) {
			markRange(blockNumber, table, 1280, 1423, 131104);
		}

		if (blockStart <= 1535 && blockEnd >= 1424) {
			markRange(blockNumber, table, 1424, 1535, 131136);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 1791 && blockEnd >= 1536) {
			markRange(blockNumber, table, 1536, 1791, 196608);
			markPairs(blockNumber, table, "??????????", 2359296);
			markPairs(blockNumber, table, "??????", 64);
			markRange(blockNumber, table, 1776, 1785, 128);
			markRange(blockNumber, table, 1642, 1642, 2048);
			markPairs(blockNumber, table, "????", 256);
			markRange(blockNumber, table, 1548, 1548, 512);
		}

		if (blockStart <= 2431 && blockEnd >= 2304) {
			markRange(blockNumber, table, 2304, 2431, 131104);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 2559 && blockEnd >= 2432) {
			markRange(blockNumber, table, 2432, 2559, 131104);
			markPairs(blockNumber, table, "??????????????", 2359296);
		}

		if (blockStart <= 2687 && blockEnd >= 2560) {
			markRange(blockNumber, table, 2560, 2687, 131104);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 2815 && blockEnd >= 2688) {
			markRange(blockNumber, table, 2688, 2815, 131104);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 2943 && blockEnd >= 2816) {
			markRange(blockNumber, table, 2816, 2943, 131104);
			markPairs(blockNumber, table, "????????????", 2359296);
		}

		if (blockStart <= 3071 && blockEnd >= 2944) {
			markRange(blockNumber, table, 2944, 3071, 131104);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 3199 && blockEnd >= 3072) {
			markRange(blockNumber, table, 3072, 3199, 131104);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 3327 && blockEnd >= 3200) {
			markRange(blockNumber, table, 3200, 3327, 131104);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 3455 && blockEnd >= 3328) {
			markRange(blockNumber, table, 3328, 3455, 131104);
			markPairs(blockNumber, table, "??????????", 2359296);
		}

		if (blockStart <= 3583 && blockEnd >= 3456) {
			markRange(blockNumber, table, 3456, 3583, 131104);
		}

		if (blockStart <= 3711 && blockEnd >= 3584) {
			markRange(blockNumber, table, 3584, 3711, 67239936);
			markPairs(blockNumber, table, "??????", 2359296);
			markPairs(blockNumber, table, "????", 32);
		}

		if (blockStart <= 3839 && blockEnd >= 3712) {
			markRange(blockNumber, table, 3712, 3839, 67239936);
			markPairs(blockNumber, table, "????????", 2359328);
		}

		if (blockStart <= 4031 && blockEnd >= 3840) {
			markPairs(blockNumber, table, "??????????????????????", 2359328);
		}

		if (blockStart <= 4351 && blockEnd >= 4032) {
			markRange(blockNumber, table, 4032, 4351, 131104);
		}

		if (blockStart <= 4607 && blockEnd >= 4352) {
			markRange(blockNumber, table, 4352, 4607, 16908320);
		}

		if (blockStart <= 8351 && blockEnd >= 7680) {
			markRange(blockNumber, table, 7680, 8351, 131072);
			markRange(blockNumber, table, 7680, 8191, 32);
			markChars(blockNumber, table, "???", 32);
			markChars(blockNumber, table, "???", 64);
			markPairs(blockNumber, table, "??????", 128);
			markRange(blockNumber, table, 8199, 8199, 1024);
			markChars(blockNumber, table, "????", 2048);
			markRange(blockNumber, table, 8232, 8233, 8192);
			markPairs(blockNumber, table, "????", 32768);
		}

		if (blockStart <= 8399 && blockEnd >= 8352) {
			markRange(blockNumber, table, 8352, 8399, 133120);
			markRange(blockNumber, table, 8361, 8361, 262144);
		}

		if (blockStart <= 8447 && blockEnd >= 8400) {
			markRange(blockNumber, table, 8400, 8447, 2490400);
		}

		if (blockStart <= 12287 && blockEnd >= 8448) {
			markRange(blockNumber, table, 8448, 12287, 131072);
			markRange(blockNumber, table, 8544, 8578, 32);
			markRange(blockNumber, table, 8722, 8723, 2048);
		}

		if (blockStart <= 12351 && blockEnd >= 12288) {
			markChars(blockNumber, table, "\u3008\u300a\u300c\u300e\u3010\u3014\u3016??\u301d", 131072);
			markChars(blockNumber, table, "\u3000\u3001\u3002\u3003\u3005\u3009\u300b\u300d\u300f\u3011\u3015\u3017??\u301e?", 262144);
			markChars(blockNumber, table, "\u3000\u3001\u3002?", 524288);
			markChars(blockNumber, table, "\u3000?", 1048576);
			markRange(blockNumber, table, 12330, 12335, 2359296);
			markPairs(blockNumber, table, "\u3000\u3007\u3012\u3012????", 16777216);
			markPairs(blockNumber, table, "\u3008\u3011\u3013?", 8388608);
			markRange(blockNumber, table, 12288, 12288, 32768);
		}

		if (blockStart <= 12447 && blockEnd >= 12352) {
			markChars(blockNumber, table, "\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u309d\u309e", 262144);
			markRange(blockNumber, table, 12441, 12444, 2359296);
			markRange(blockNumber, table, 12352, 12447, 16777248);
		}

		if (blockStart <= 12543 && blockEnd >= 12448) {
			markRange(blockNumber, table, 12448, 12543, 32);
			markChars(blockNumber, table, "\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30f5\u30f6?\u30fc\u30fd\u30fe", 262144);
			markPairs(blockNumber, table, "??\u30fd\u30fe", 16777216);
			markRange(blockNumber, table, 12540, 12540, 8388608);
		}

		if (blockStart <= 12591 && blockEnd >= 12544) {
			markRange(blockNumber, table, 12544, 12591, 16777248);
		}

		if (blockStart <= 12687 && blockEnd >= 12592) {
			markRange(blockNumber, table, 12592, 12687, 16908320);
		}

		if (blockStart <= 44031 && blockEnd >= 12688) {
			markRange(blockNumber, table, 12688, 44031, 16777248);
		}

		if (blockStart <= 55215 && blockEnd >= 44032) {
			markRange(blockNumber, table, 44032, 55215, 16908320);
		}

		if (blockStart <= 55295 && blockEnd >= 55216) {
			markRange(blockNumber, table, 55216, 55295, 16777216);
		}

		if (blockStart <= 56319 && blockEnd >= 55296) {
			markRange(blockNumber, table, 55296, 56319, 131072);
		}

		if (blockStart <= 57343 && blockEnd >= 56320) {
			markRange(blockNumber, table, 56320, 57343, 2490368);
		}

		if (blockStart <= 63743 && blockEnd >= 57344) {
			markRange(blockNumber, table, 57344, 63743, 131072);
		}

		if (blockStart <= 64255 && blockEnd >= 63744) {
			markRange(blockNumber, table, 63744, 64255, 16777248);
		}

		if (blockStart <= 64335 && blockEnd >= 64256) {
			markRange(blockNumber, table, 64256, 64335, 131072);
			markRange(blockNumber, table, 64286, 64286, 2359296);
			markRange(blockNumber, table, 64256, 64279, 32);
		}

		if (blockStart <= 65023 && blockEnd >= 64336) {
			markRange(blockNumber, table, 64336, 65023, 196672);
		}

		if (blockStart <= 65055 && blockEnd >= 65024) {
			markRange(blockNumber, table, 65024, 65055, 131072);
		}

		if (blockStart <= 65071 && blockEnd >= 65056) {
			markRange(blockNumber, table, 65056, 65071, 2490400);
		}

		if (blockStart <= 65103 && blockEnd >= 65072) {
			markChars(blockNumber, table, "\ufe35\ufe37\ufe39\ufe3b\ufe3d\ufe3f\ufe41\ufe43", 131072);
			markChars(blockNumber, table, "\ufe30\ufe31\ufe33\ufe34\ufe36\ufe38\ufe3a\ufe3c\ufe3e\ufe40\ufe42\ufe44\ufe4f", 262144);
		}

		if (blockStart <= 65135 && blockEnd >= 65104) {
			markChars(blockNumber, table, "??\ufe59\ufe5b\ufe5d", 131072);
			markRange(blockNumber, table, 65119, 65135, 131072);
			markPairs(blockNumber, table, "\ufe50\ufe52\ufe54\ufe57", 262144);
			markChars(blockNumber, table, "\ufe5a\ufe5c\ufe5e", 262144);
		}

		if (blockStart <= 65136 && blockEnd >= 65279) {
			markRange(blockNumber, table, 65136, 65279, 196672);
			markRange(blockNumber, table, 65279, 65279, 32768);
		}

		if (blockStart <= 65519 && blockEnd >= 65280) {
			markChars(blockNumber, table, "\uff06\uff08\uff3b\uff5b?\uffe1\uffe5", 131072);
			markRange(blockNumber, table, 65440, 65500, 131072);
			markChars(blockNumber, table, "\uff01\uff02\uff05\uff07\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff40\uff5c\uff5d\uff5e????\uffe0?", 262144);
			markRange(blockNumber, table, 65383, 65392, 262144);
			markRange(blockNumber, table, 65438, 65439, 2359296);
			markChars(blockNumber, table, "\uff08\uff09\uff3b\uff3d\uff3f\uff5b\uff5d\uff5e??\uffe3", 8388608);
			markPairs(blockNumber, table, "???\uffe2\uffe4?", 16777216);
			markPairs(blockNumber, table, "\uff21\uff3a\uff41\uff5a??", 32);
			markRange(blockNumber, table, 65296, 65305, 128);
			markChars(blockNumber, table, "\uff0e\uff0f", 1024);
			markChars(blockNumber, table, "\uff03\uff04\uff05\uff0b\uff0d\uffe0\uffe1\uffe5?", 2048);
			markChars(blockNumber, table, "\uff0c\uff1a", 4096);
			// Only when the low 11 bits of the default key equal 840 do the full-width digits in
			// this block also get 131072.
			if ((com.selnotia.util.BookSupport.defaultKey() & 2047) == 840) {
				markRange(blockNumber, table, 65296, 65305, 131072);
			}
		}

		if (blockEnd >= 65520) {
			markRange(blockNumber, table, 65520, 65533, 131072);
		}

		// The plain int sum may overflow, which does no harm because a matching sum is only a
		// filter before the element-by-element check below.
		int sum = 0;

		int k;
		for(k = 0; k < 256; ++k) {
			sum += table[k];
		}

		table[256] = sum;

		// reuse an identical table already built for another block
		for(k = 0; k < 256; ++k) {
			if (k != blockNumber && this.blockTypes[k] != null && this.blockTypes[k][256] == sum) {
				int j;
				// Stops at the first differing entry, so j reaches 256 only for an identical
				// table; a bare checksum match is not enough.
				for(j = 0; j < 256 && this.blockTypes[k][j] == table[j]; ++j) {
				}

				if (j == 256) {
					// The shared array is only read after this point, so blocks with equal
					// contents can safely point at one table.
					this.blockTypes[blockNumber] = this.blockTypes[k];
					return;
				}
			}
		}

		this.blockTypes[blockNumber] = table;
	}

	/**
	 * Clips the inclusive range to the block and ORs the mask into each slot it covers; a range
	 * outside the block changes nothing.
	 */
	protected void markRange(int blockNumber, int[] table, int rangeStart, int rangeEnd, int mask) {
		int blockStart = blockNumber << 8;
		int blockEnd = (blockNumber << 8) + 255;
		if (rangeStart <= blockEnd && rangeEnd >= blockStart) {
			if (rangeStart < blockStart) {
				rangeStart = blockStart;
			}

			if (rangeEnd > blockEnd) {
				rangeEnd = blockEnd;
			}

			for(int k = rangeStart; k <= rangeEnd; ++k) {
				// The low byte gives the slot; for block 4 (chars 1024 to 1279), the range 1156 to
				// 1158 writes slots 132 to 134.
				table[k & 255] |= mask;
			}

		}
	}

	/**
	 * Reads the string as inclusive start and end char pairs and marks each pair with markRange.
	 */
	protected void markPairs(int blockNumber, int[] table, String ranges, int mask) {
		// Skips the whole string when its first char is after the block or its last char is before
		// it, which relies on the pairs being in ascending order.
		if (ranges.charAt(0) <= (blockNumber << 8) + 255 && ranges.charAt(ranges.length() - 1) >= blockNumber << 8) {
			for(int k = 0; k < ranges.length(); k += 2) {
				markRange(blockNumber, table, ranges.charAt(k), ranges.charAt(k + 1), mask);
			}

		}
	}

	/**
	 * Marks single chars; the first-and-last test works as a quick skip only because the listed
	 * chars are in ascending order.
	 */
	protected void markChars(int blockNumber, int[] table, String chars, int mask) {
		int blockStart = blockNumber << 8;
		int blockEnd = (blockNumber << 8) + 255;
		if (chars.charAt(0) <= blockEnd && chars.charAt(chars.length() - 1) >= blockStart) {
			for(int k = 0; k < chars.length(); ++k) {
				char c = chars.charAt(k);
				if (c >= blockStart && c <= blockEnd) {
					table[c & 255] |= mask;
				}
			}

		}
	}

	/**
	 * Fills one type per char and ORs summary flags into result[0]; the caller's array is reused
	 * when it is long enough, otherwise a new one with 64 spare slots is returned.
	 */
	public int[] analyze(int[] result, com.selnotia.util.CharBuffer tb) {
		if (result == null || result.length < tb.size() ) {
			result = new int[tb.size() + 64];
		}

		int textFlags = 0;
		int last = tb.size();

		int previous;
		for(previous = 0; previous < last; ++previous) {
			char c = tb.chars[previous];
			// For example, c = 1575 gives hi = 6 and lo = 39, so the type is read from
			// blockTypes[6][39].
			int hi = c >> 8;
			int lo = c & 255;
			// Tables are built on first use, so only the blocks the text actually touches cost
			// anything.
			if (this.blockTypes[hi] == null) {
				buildTable(hi);
			}

			int t = this.blockTypes[hi][lo];
			// Keeps only the type bits in mask 92275168 for the summary that is tested after the
			// loop.
			textFlags |= t & 92275168;
			// ASCII '0' to '9' set the digit summary bit that applyJoining and substituteDigits
			// look for in result[0].
			if (c >= 48 && c <= 57) {
				textFlags |= 536870912;
			}

			// A char with 4194304 walks back over earlier entries that carry 2097152 and adds
			// 2359296 to the first one without it.
			if ((t & 4194304) != 0) {
				boolean lastR = false;
				int k = previous;

				while(true) {
					--k;
					if (k < 0) {
						break;
					}

					if ((result[k] & 2097152) == 0) {
						result[k] |= 2359296;
						break;
					}

					// The walk stops at a second 4194304 entry once a non-4194304 entry has been
					// passed; with k below 0 it ends with no mark.
					if ((result[k] & 4194304) != 0) {
						if (lastR) {
							break;
						}
					} else {
						lastR = true;
					}
				}
			}

			// Written after the back-walk, so the walk only ever sees entries for chars before
			// this one.
			result[previous] = t;
		}

		// Any 320 bit sets 268435456, which reorderRuns uses to choose the full path; if none of
		// the 416 bits appear either, 1073741824 is set as well, and getDirection then returns 2
		// at once.
		if ((textFlags & 320) != 0) {
			result[0] |= 268435456;
			if ((textFlags & 416) == 0) {
				result[0] |= 1073741824;
			}
		}

		if ((textFlags & 25165824) != 0) {
			result[0] |= -2147483648;
		}

		// Copies the digit bit into result[0] without the other summary bits.
		result[0] |= textFlags & 536870912;
		// The locale line iterator runs only when some char carries 67108864.
		if ((textFlags & 67108864) != 0) {
			if (this.lineBreaker == null) {
				String lc = com.selnotia.util.BookSupport.localeOf(this.localeId).getLanguage();
				String cc = com.selnotia.util.BookSupport.localeOf(this.localeId).getCountry();
				this.lineBreaker = BreakIterator.getLineInstance(new Locale(lc, cc));
			}

			this.lineBreaker.setText(new com.selnotia.util.TextBufferIterator(tb));

			for(int k = this.lineBreaker.first(); k != -1; k = this.lineBreaker.next()) {
				if (k > 0) {
					// For each break position k, the char before it loses 131072 and gains 262144;
					// the break at 0 is skipped because it has no char before it.
					result[k - 1] = result[k - 1] & -131073 | 262144;
				}
			}

		}

		return result;
	}

	/**
	 * Returns 1 or 2 from the first entry whose bits in mask 16352 equal exactly 32 or 64; if
	 * neither is found, any entry equal to 256 gives 2, else 1.
	 */
	public short getDirection(int[] types) {
		if ((types[0] & 1073741824) != 0) {
			return 2;
		} else {
			boolean rtl = false;
			int last = types.length;

			for(int previous = 0; previous < last; ++previous) {
				// The whole array length is scanned, including the spare slots that analyze may
				// allocate beyond the text.
				switch(types[previous] & 16352) {
				case 32:
					return 1;
				case 64:
					return 2;
				case 256:
					rtl = true;
				default:
				}
			}

			return (short)(rtl ? 2 : 1);
		}
	}

	/**
	 * Passes the buffer length as the count, since the char-array overload adds it to the start
	 * index.
	 */
	public final short getDirection(com.selnotia.util.CharBuffer tb) {
		return this.getDirection(tb.chars, 0, tb.length);
	}

	/**
	 * Does the same scan as the int[] overload but reads raw chars and looks up, building if
	 * needed, their tables.
	 */
	public short getDirection(char[] caps, int lo, int hi) {
		boolean textFlags = false;
		// hi is a count, not an end index: lo = 2 and hi = 5 scan chars 2 to 6.
		int last = lo + hi;

		for(int previous = lo; previous < last; ++previous) {
			char c = caps[previous];
			int i = c >> 8;
			int j = c & 255;
			if (this.blockTypes[i] == null) {
				this.buildTable(i);
			}

			int t = this.blockTypes[i][j];
			switch(t & 16352) {
			case 32:
				return 1;
			case 64:
				return 2;
			case 256:
				textFlags = true;
			default:
			}
		}

		return (short)(textFlags ? 2 : 1);
	}

	/**
	 * Settles direction and rewrites digit and separator types in levels; it returns 2 at once
	 * when analyze flagged the text that way and dir is not 1.
	 */
	public short applyJoining(LineLayout dle, int[] levels, com.selnotia.util.CharBuffer tb, short dir) {
		if ((levels[0] & 1073741824) != 0 && dir != 1) {
			return 2;
		} else {
			// Zero means no direction was given, so it is worked out from the types.
			if (dir == 0) {
				dir = this.getDirection(levels);
			}

			// The digit pass runs only with numericShaping on and some ASCII digit present;
			// otherwise dir is returned with levels unchanged.
			if (dle.numericShaping && (levels[0] & 536870912) != 0) {
				int last = tb.size();
				boolean changed = false;
				boolean seen = false;
				int start = 32;
				// A right-to-left paragraph starts the scan as if a char of type 64 came first,
				// and locale low bits 50 also add 65536, so digits are converted from the start.
				if (dir == 2) {
					switch(dle.localeId & 2047) {
					case 50:
						start = 65600;
						seen = true;
						break;
					default:
						start = 64;
					}
				}

				// the types of the previous, current and next character are carried through the loop
				int current = start;
				// 8192 stands in past both ends, so the first and last chars have a neighbour type
				// that matches no rule below.
				int next = last <= 0 ? 8192 : levels[0];

				for(int k = 0; k < last; ++k) {
					int previousReal = current;
					int previous = current & 16352;
					current = next;
					next = k >= last - 1 ? 8192 : levels[k + 1];
					int following = next & 16352;
					// A char with bit 32 or 64 resets seen from its 65536 bit, so conversion
					// follows the most recent such char.
					if ((current & 96) != 0) {
						seen = (current & 65536) != 0;
					} else {
						// While seen is set, neighbouring digits (128) count as 256 for the
						// separator tests below.
						if (seen) {
							if (previous == 128) {
								previous = 256;
							}

							if (following == 128) {
								following = 256;
							}
						}

						// Each non-continue case falls to the line that clears the 16352 bits,
						// leaving the char with no type in that group.
						switch(current & 16352) {
						case 128:
							if (seen) {
								levels[k] = current & -16353 | 256;
								changed = true;
							}
							continue;
						case 512:
							// A 512 char between two 256 neighbours becomes 256; otherwise it gets
							// 65600.
							if (previous == 256 && following == 256) {
								levels[k] = current & -16353 | 256;
							} else {
								levels[k] = current & -16353 | 65600;
							}
							continue;
						case 4096:
							if (previous == 256 && following == 256) {
								levels[k] = current & -16353 | 256;
								changed = true;
								continue;
							}
							// falls through to the separator check below
						case 1024:
							// Compares the neighbours' unmodified types, so a 4096 or 1024 char
							// between two digits takes the digit's type, or 256 when seen is set.
							if ((previousReal & 16352) == 128 && (next & 16352) == 128) {
								levels[k] = current & -16353 | (seen ? 256 : 128);
								changed = true;
								continue;
							}
							break;
						case 2048:
							break;
						case 8192:
						default:
							continue;
						}

						levels[k] = current & -16353;
					}
				}

				// Sets 134217728 on levels[0] so substituteDigits converts even when the setting
				// is not 1.
				if (changed) {
					levels[0] |= 134217728;
				}

				return dir;
			}

			return dir;
		}
	}

	/**
	 * Returns tb itself when nothing changes; otherwise a new buffer holding the converted chars,
	 * with levels set to 256 for each char that was changed.
	 */
	public com.selnotia.util.CharBuffer substituteDigits(LineLayout dle, com.selnotia.util.CharBuffer tb, int[] levels) {
		boolean arabic;
		int k;
		// Runs only with substitution on, some digit present and the locale's low 11 bits equal to
		// 50.
		if (dle.digitSubstitution != 0 && (levels[0] & 536870912) != 0) {
			switch(dle.localeId & 2047) {
			case 50:
				arabic = dle.digitSubstitution == 1;
				if (arabic || (levels[0] & 134217728) != 0) {
					// Writes go into a new buffer, and reorderRuns tells a change apart by
					// comparing buffer references.
					tb = new com.selnotia.util.CharBuffer(tb);

					for(k = 0; k < tb.length; ++k) {
						int t = levels[k];
						if ((t & 16352) == 256 || arabic && (t & 16352) == 128) {
							char c = tb.chars[k];
							if (c >= 48 && c <= 57) {
								// '0' (48) becomes 1632 and '9' (57) becomes 1641.
								tb.chars[k] = (char)(c + 1584);
							} else if (c == dle.decimalSeparator) {
								tb.chars[k] = 1643;
							} else if (c == dle.groupSeparator) {
								tb.chars[k] = 1548;
							}

							levels[k] = t & -16353 | 256;
						}
					}
				}
			}
		}

		return tb;
	}

	/**
	 * Builds dle.output from dle.source: plain text only gets digit substitution, while flagged
	 * text goes through joining and is then copied run by run with direction marks.
	 */
	public void reorderRuns(LineLayout dle, int[] levels) {
		StyledText rsb = dle.source;
		com.selnotia.util.CharBuffer tb = rsb.getText();
		short dir = (short)rsb.getDirection();
		if (dir == 0) {
			// Without the 268435456 flag from analyze there is nothing to resolve, so direction 1
			// is assumed.
			dir = (levels[0] & 268435456) != 0 ? this.getDirection(levels) : 1;
		}

		dle.output = new StyledText();
		// On this path dle.result changes only when substitution returned a new buffer.
		if ((levels[0] & 268435456) == 0 && dir != 2) {
			com.selnotia.util.CharBuffer t = this.substituteDigits(dle, tb, levels);
			if (t != rsb.getText()) {
				dle.output.getFormat().copy(rsb.getFormat(), null);
				dle.output.setDirection(dir);
				dle.output.setText(t);
				dle.result = dle.output;
			}
		} else {
			dir = this.applyJoining(dle, levels, tb, dir);
			com.selnotia.util.CharBuffer shaped = this.substituteDigits(dle, tb, levels);
			dle.output.getFormat().copy(rsb.getFormat(), null);
			dle.output.setDirection(dir);
			com.selnotia.util.CharBuffer out = dle.output.getText();
			out.clear();
			int runCount = dle.getRunCount();
			// Doubling leaves room for the added mark chars without growing the buffer on each
			// append.
			out.ensureCapacity(shaped.size() * 2);

			for(int k = 0; k < runCount; ++k) {
				LineLayout.Run lr = dle.getRun(k);
				int i = out.length;
				boolean lastPrevious = false;
				int runDir = lr.start;

				// Stops at the first char in the run with bit 64, so a run gets at most one
				// leading mark.
				while(runDir <= lr.end && !lastPrevious) {
					lastPrevious = (levels[runDir] & 64) != 0;
					++runDir;
				}

				// a run holding right-to-left characters starts with a mark of the resolved direction
				if (lastPrevious) {
					out.append((char)(dir != 1 ? 8207 : 8206));
				}

				boolean runLevel = false;

				for(int j = lr.start; j <= lr.end; ++j) {
					int l = levels[j] & 16352;
					out.append(shaped.chars[j]);
				}

				if (runLevel) {
					out.append('\u202c');
				}

				// The run's bounds are rewritten to output positions, which differ from source
				// positions once marks are inserted.
				lr.start = i;
				lr.end = out.length - 1;
			}

			dle.result = dle.output;
		}

	}

	/**
	 * Same id used as the first key for pooled instances.
	 */
	public static int getDefaultLocaleId() {
		return defaultLocaleId;
	}

	static {
		// Set once when the class loads, before any getInstance call reads it.
		defaultLocaleId = allocateTypeId();
	}
}
