package com.selnotia.util;

/// custom format pattern for numbers and text
public class IndexedPattern extends CharBuffer {

	short 
	state,
	compareOp;
	double threshold;
	
	boolean 
	flagG,
	hasEnd, 
	hasSpecial, 
	hasIndex,
	hasA,
	hasB,
	hasFixed;
	
	short indexType;
	int 
	indexValue,
	pendingAdjust,
	lastValue;
	DigitBuffer[] parts = new DigitBuffer[3];

	IndexedPattern() {
		super();
		for (int i = 0; i < 3; i++) {
			parts[i] = new DigitBuffer();
		}
		clear();
	}

	@Override
	public Mutable newInstance(CopyContext pool) {
		return new IndexedPattern();
	}

	@Override
	public void copy(Const src, CopyContext pool) {
		copyFrom((IndexedPattern) src);
	}

	void copyFrom(IndexedPattern src) {
		clear();
		this.state = src.state;
		this.compareOp = src.compareOp;
		this.threshold = src.threshold;
		this.flagG = src.flagG;
		this.hasEnd = src.hasEnd;
		this.hasSpecial = src.hasSpecial;
		this.hasIndex = src.hasIndex;
		this.hasA = src.hasA;
		this.hasB = src.hasB;
		this.hasFixed = src.hasFixed;
		this.indexType = src.indexType;
		this.indexValue = src.indexValue;
		this.pendingAdjust = src.pendingAdjust;
		this.lastValue = src.lastValue;
		for (int i = 0; i < 3; i++) {
			parts[i].copyFrom(src.parts[i]);
		}
		super.copyChars(src);
	}

	boolean isEqualTo(IndexedPattern src) {
		boolean result = this.state == src.state && this.compareOp == src.compareOp && this.threshold == src.threshold
						&& this.flagG == src.flagG && this.hasEnd == src.hasEnd && this.hasSpecial == src.hasSpecial
						&& this.hasIndex == src.hasIndex && this.hasA == src.hasA && this.hasB == src.hasB
						&& this.hasFixed == src.hasFixed && this.indexType == src.indexType
						&& this.indexValue == src.indexValue && this.pendingAdjust == src.pendingAdjust
						&& this.lastValue == src.lastValue && super.sameChars(src);
		for (int i = 0; i < 3; i++) {
			if (!parts[i].isEqualTo(src.parts[i])) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void clear() {
		super.clear();
		state = 9;
		compareOp = 7;
		threshold = 0.;
		flagG = false;
		hasEnd = false;
		hasSpecial = false;
		hasIndex = false;
		hasA = false;
		hasB = false;
		hasFixed = false;
		indexType = 9;
		indexValue = 0;
		pendingAdjust = 0;
		lastValue = 0;
		for (int i = 0; i < 3; i++) {
			parts[i].reset();
		}
	}

	// parsing custom format string into 'internal' pattern;
	// the first round prefers date/time tokens, the second number tokens
	boolean parse(final Workbook book, final ComplexParser parser, final FormatTable FP) {

		FormatTokens FP2 = FormatTokens.of(book, FP);
		CharSetBase SC = parser.charSet;
		int startPos = parser.pos;
		boolean result = false;
		for (int round = 0; round < 2 && !result; round++) {
			boolean hasNumeric = false;
			parser.pos = startPos;
			int ampmFlag = 0;
			int flag1 = -1;
			int partIndex = 0;
			clear();
			sections: while (true) {
				if (parser.accept(FP2.general)) {
					if (state == 9) {
						state = 0;
						append('\0');
						continue;
					}
				} else {
					short preParsedToken = parser.next();
					if (preParsedToken != 0 && preParsedToken != FP2.sectionSeparator.code) {
						for (int token1 = round; token1 < round + 2; token1++) {
							boolean flag5 = token1 % 2 != 0;
							if (preParsedToken == FP2.openBracket.code) {
								if (!parser.acceptChar((short) '$')) {
									int opIndex = 0;
									brackets: while (true) {
										if (opIndex >= 6) {
											for (int colorIndex = 0; colorIndex < 9; colorIndex++) {
												if (parser.matchToken(FP2.colors[colorIndex])) {
													if (!hasIndex) {
														hasIndex = true;
														indexType = (short) colorIndex;
														if (indexType == 8 && parser.parseInt()) {
															if (parser.intValue < 1 || parser.intValue > 56) {
																break sections;
															}
															indexValue = parser.intValue - 1;
														}
													}
													break brackets;
												}
											}
											// elapsed time: [h], [m], [s]
											if (!parser.matchToken(FP2.hour) && !parser.matchToken(FP2.minute)
													&& !parser.matchToken(FP2.second)
													&& (FP2.hourAlt.symbol == '\uFFFD' || !parser.matchToken(FP2.hourAlt))
													&& (FP2.minuteAlt.symbol == '\uFFFD' || !parser.matchToken(FP2.minuteAlt))
													&& (FP2.secondAlt.symbol == '\uFFFD' || !parser.matchToken(FP2.secondAlt))
													|| flag5 || state != 9 && state != 3) {
												break sections;
											}
											state = 4;
											short prevToken = parser.peekAt(-1);
											if (prevToken == FP2.hour.code) {
												append('\032');
											} else if (prevToken == FP2.minute.code) {
												append('\033');
											} else if (prevToken == FP2.second.code) {
												append('\034');
											} else if (prevToken == FP2.hourAlt.code) {
												append('&');
											} else if (prevToken == FP2.minuteAlt.code) {
												append('\'');
											} else {
												append('(');
											}
											append((char) parser.matchCount);
											if (prevToken == FP2.second.code && parser.peek() == FP.decimalSeparator.code
													&& parser.peekAt(1) == FP2.zeroDigit.code) {
												parser.advance();
												if (!parser.matchToken(FP2.zeroDigit)) {
													break sections;
												}
												pendingAdjust = parser.matchCount;
											}
											hasB = true;
											break;
										}
										if (parser.tryParse(FP2.comparisons[opIndex])) {
											if (compareOp != 7) {
												break sections;
											}
											hasFixed = true;
											compareOp = (short) opIndex;
											if (parser.tryParse(FP.decimalSeparator)) {
												threshold = parser.number;
											}
											break;
										}
										opIndex++;
									}
								} else {
									append('\031');
									int sepPos = parser.indexOfChar((short) '-');
									int endPos = parser.indexOfChar((short) ']');
									if (endPos < sepPos || sepPos < 0) {
										sepPos = endPos;
									}
									if (sepPos < 0) {
										break sections;
									}
									int dataLen = sepPos - parser.pos;
									if (dataLen > 0) {
										if (!flag5 || state != 9 && !isOpen()) {
											break sections;
										}
										state = 2;
									}
									append((char) dataLen);
									appendChars(parser.source, parser.pos, dataLen);
									parser.pos = sepPos;
									int localeId = 0;
									if (parser.acceptChar((short) '-') && parser.parseHexInt()) {
										localeId = parser.intValue;
									}
									append((char) localeId);
									append((char) (localeId >>> 16));
								}
								int closePos = parser.findToken(FP2.closeBracket);
								if (closePos < 0) {
									break sections;
								}
								parser.pos = closePos + 1;
								continue sections;
							}
							if (preParsedToken == FP2.quote.code) {
								if (flag5 && parser.accept(FP.currencySymbol)) {
									if (parser.next() == FP2.quote.code) {
										if (state != 9 && !isOpen()) {
											break sections;
										}
										state = 2;
										append('\005');
										continue sections;
									}
									parser.undo();
								}
								append('\023');
								final int endPos = parser.findToken(FP2.quote);
								if (endPos < 0) {
									break sections;
								}
								final int dataLen = endPos - (parser.pos);
								append((char) dataLen);
								appendChars(parser.source, parser.pos, dataLen);
								parser.pos = endPos + 1;
								continue sections;
							}
							if (preParsedToken == FP2.fill.code) {
								if (hasEnd) {
									break sections;
								}
								hasEnd = true;
								append('\025');
								if (parser.peek() == 0) {
									break sections;
								}
								append(parser.read());
								continue sections;
							}
							if (preParsedToken == FP2.skip.code) {
								append('\026');
								if (parser.peek() == 0) {
									break sections;
								}
								append(parser.read());
								continue sections;
							}
							if (preParsedToken == FP.escapeChar.code) {
								if (parser.atEnd()) {
									break sections;
								}
								append('\022');
								if (parser.peek() == '(') {
									hasSpecial = true;
								}
								append(parser.read());
								continue sections;
							}
							if (book.isSpecialBuild() && FP2.nativeDigitMarker.symbol != '\uFFFD'
									&& preParsedToken == FP2.nativeDigitMarker.code) {
								append('*');
								continue sections;
							}
							if (!flag5) {
								if (preParsedToken == FP.dateSeparator.code && hasA) {
									append('\027');
									continue sections;
								}
								if (preParsedToken == FP.timeSeparator.code && hasB) {
									append('\030');
									continue sections;
								}
							} else {
								if (lastValue == 0 && (preParsedToken == FP2.zeroDigit.code || preParsedToken == FP2.hashDigit.code
										|| preParsedToken == FP2.questionDigit.code)) {
									if (state == 9) {
										state = 1;
									}
									if (!isOpen()) {
										break sections;
									}
									append((char) (preParsedToken != FP2.zeroDigit.code
											? (preParsedToken != FP2.hashDigit.code ? 3 : 2) : 1));
									if (state == 6) {
										if (lastValue != 0) {
											break sections;
										}
										if (preParsedToken == FP2.questionDigit.code) {
											if (parts[2].digits == 0) {
												parts[2].fixedWidth = true;
											}
											hasNumeric = true;
										} else if (hasNumeric) {
											break sections;
										}
									}
									append((char) partIndex);
									parts[partIndex].digits++;
									continue sections;
								}
								// fixed fraction denominator
								if (state == 6 && lastValue == 0 && SC.isDigit(preParsedToken)) {
									if (partIndex == 2 && parts[2].digits == 0) {
										parts[2].fixedWidth = true;
										parser.back();
										int digitStart = parser.pos;
										parser.parseInt();
										lastValue = parser.intValue;
										parts[2].digits = parser.pos - digitStart;
										while (digitStart++ < parser.pos) {
											append('\003');
											append('\002');
										}
										continue sections;
									}
									break sections;
								}
								if (preParsedToken == FP2.percent.code) {
									if (state != 9 && state != 1) {
										if (!isOpen()) {
											return false;
										}
									} else {
										state = 5;
									}
									pendingAdjust -= 2;
									append('\007');
									continue sections;
								}
								if (preParsedToken == FP2.exponent.code) {
									if (state != 9 && !isOpen()) {
										break sections;
									}
									state = 7;
									append('\006');
									char signFlag = (char) (SC.matchesCase(preParsedToken, FP2.exponent.code) ? 0 : 1);
									final short sign = parser.next();
									if (sign == '+') {
										signFlag |= 2;
									} else if (sign != '-') {
										break sections;
									}
									append(signFlag);
									partIndex = 2;
									continue sections;
								}
								if (state == 1 && partIndex <= 0 && preParsedToken == FP2.slash.code) {
									append('\b');
									state = 6;
									// the digits just before the slash belong to the numerator
									for (int REF = 2; parser.pos - REF >= startPos; REF++) {
										short preParsedToken2 = parser.tokens[parser.pos - REF];
										if (preParsedToken2 != FP2.zeroDigit.code && preParsedToken2 != FP2.hashDigit.code
												&& preParsedToken2 != FP2.questionDigit.code) {
											break;
										}
										chars[length - (REF - 1) * 2]++;
										parts[0].digits--;
										parts[1].digits++;
									}
									partIndex = 2;
									continue sections;
								}
								if (preParsedToken == FP2.textMarker.code) {
									if (state == 9) {
										state = 8;
									}
									if (state == 8 && (compareOp == 7 || compareOp == 6)) {
										append('\024');
										continue sections;
									}
									break sections;
								}
								if (preParsedToken == FP.decimalSeparator.code) {
									append('\004');
									if (partIndex == 0) {
										partIndex = 1;
										parts[1].fixedWidth = true;
									}
									continue sections;
								}
								if (preParsedToken == FP.groupSeparator.code) {
									short token2 = parser.peekAt(-2);
									if (token2 != FP2.zeroDigit.code && token2 != FP2.hashDigit.code) {
										append('\022');
										append(parser.charAt(-1));
										continue sections;
									}
									token2 = parser.peek();
									if (token2 != FP2.zeroDigit.code && token2 != FP2.hashDigit.code) {
										// trailing separators scale by thousands
										do {
											pendingAdjust += 3;
										} while (parser.accept(FP.groupSeparator));
										continue sections;
									}
									parts[0].grouping = true;
									continue sections;
								}
							}
							parser.back();
							if (!flag5) {
								int len0 = 0;
								if (parser.acceptText(FP2.amPm)) {
									append('\u000f');
									len0 = -5;
								} else if (parser.acceptText(FP2.amPmShort)) {
									append('\u0010');
									len0 = -3;
								} else if (parser.acceptText(FP.amPmText)) {
									append('\u0011');
									len0 = -FP.amPmText.letters.length;
								}
								if (len0 != 0) {
									append((char) -len0);
									while (len0 < 0) {
										append(parser.charAt(len0++));
									}
									ampmFlag = 1;
									if (flag1 >= 0) {
										chars[flag1] = '\u0001';
									}
									hasB = true;
									if (state == 9 || state == 3) {
										state = 4;
									}
									if (state != 4) {
										break sections;
									}
									continue sections;
								}
								boolean bA = hasB && parser.adjacentToken() != FP.dateSeparator.code
										|| parser.adjacentToken() == FP.timeSeparator.code;
								for (int attempt = 0; attempt < 2; attempt++) {
									timeOrDate: {
										if (bA) {
											if (parser.matchToken(FP2.hour)) {
												append('\f');
												append((char) (parser.matchCount < 2 ? 1 : 2));
												flag1 = length;
												append((char) ampmFlag);
											} else if (parser.matchToken(FP2.minute)) {
												append('\r');
												append((char) (parser.matchCount < 2 ? 1 : 2));
											} else if (parser.matchToken(FP2.second)) {
												append('\016');
												append((char) (parser.matchCount < 2 ? 1 : 2));
												if (parser.peek() == FP.decimalSeparator.code && parser.peekAt(1) == FP2.zeroDigit.code) {
													parser.advance();
													if (!parser.matchToken(FP2.zeroDigit)) {
														break sections;
													}
													pendingAdjust = parser.matchCount;
												}
											} else if (FP2.hourAlt.symbol != '\uFFFD' && parser.matchToken(FP2.hourAlt)) {
												append('#');
												append((char) (parser.matchCount < 2 ? 1 : 2));
												flag1 = length;
												append((char) ampmFlag);
											} else if (FP2.minuteAlt.symbol != '\u0FFD' && parser.matchToken(FP2.minuteAlt)) {
												append('$');
												append((char) (parser.matchCount < 2 ? 1 : 2));
											} else {
												if (FP2.secondAlt.symbol == '\uFFFD' || !parser.matchToken(FP2.secondAlt)) {
													break timeOrDate;
												}
												append('%');
												append((char) (parser.matchCount < 2 ? 1 : 2));
												if (parser.peek() == FP.decimalSeparator.code && parser.peekAt(1) == FP2.zeroDigit.code) {
													parser.advance();
													if (!parser.matchToken(FP2.zeroDigit)) {
														break sections;
													}
													pendingAdjust = parser.matchCount;
												}
											}
											hasB = true;
											if (state == 9 || state == 3) {
												state = 4;
											}
											if (state != 4) {
												break sections;
											}
											continue sections;
										}
										if (parser.matchToken(FP2.year)) {
											append('\013');
											append((char) (parser.matchCount < 3 ? 2 : 4));
										} else if (parser.matchToken(FP2.month)) {
											append('\t');
											append((char) (parser.matchCount < 5 ? parser.matchCount : 5));
										} else if (parser.matchToken(FP2.day)) {
											append('\n');
											append((char) (parser.matchCount < 4 ? parser.matchCount : 4));
										} else if (FP2.era.symbol != '\uFFFD' && parser.matchToken(FP2.era)) {
											append('\035');
											append((char) (parser.matchCount < 3 ? parser.matchCount : 3));
										} else if (FP2.eraYear.symbol != '\uFFFD' && parser.matchToken(FP2.eraYear)) {
											append('\036');
											append((char) (parser.matchCount < 2 ? 1 : 2));
										} else if (FP2.localWeekday.symbol != '\uFFFD' && parser.matchToken(FP2.localWeekday)) {
											append('\037');
											append((char) (parser.matchCount < 4 ? 3 : 4));
										} else if (FP2.yearAlt.symbol != '\uFFFD' && parser.matchToken(FP2.yearAlt)) {
											append('"');
											append((char) (parser.matchCount < 3 ? 2 : 4));
										} else if (FP2.monthAlt.symbol != '\uFFFD' && parser.matchToken(FP2.monthAlt)) {
											append(' ');
											append((char) (parser.matchCount < 5 ? parser.matchCount : 5));
										} else if (FP2.dayAlt.symbol != '\uFFFD' && parser.matchToken(FP2.dayAlt)) {
											append('!');
											append((char) (parser.matchCount < 4 ? parser.matchCount : 4));
										} else {
											if (FP2.yearVariant.symbol == '\uFFFD' || !parser.matchToken(FP2.yearVariant)) {
												break timeOrDate;
											}
											append(')');
											append((char) (parser.matchCount < 3 ? 2 : 4));
										}
										if (state == 9) {
											state = 3;
										}
										if (state != 3 && state != 4) {
											break sections;
										}
										hasA = true;
										continue sections;
									}
									bA = !bA;
								}
							} else if (parser.accept(FP.currencySymbol)) {
								if (state != 9 && !isOpen()) {
									break sections;
								}
								state = 2;
								append('\005');
								continue sections;
							}
							parser.advance();
						}
						append('\022');
						if (preParsedToken == '(') {
							hasSpecial = true;
						}
						append(parser.charAt(-1));
						continue;
					}
					if ((state != 6 || parts[2].digits != 0) && (round != 0 || hasA || hasB)) {
						if (size() == 0 && (hasFixed || hasIndex)) {
							state = 0;
							append('\000');
						}
						append('+');
						if ((state == 6 || state == 7)) {
							pendingAdjust = 0;
						}
						if (preParsedToken == FP2.sectionSeparator.code) {
							parser.back();
						}
						result = true;
					}
				}
				break;
			}
		}
		return result;
	}

	boolean matches(ComplexCell cell) {

		boolean result = true;
		switch (compareOp) {
		case 0:
			if ((cell.value > threshold)) {
				result = false;
			}
			break;
		case 1:
			if ((cell.value < threshold)) {
				result = false;
			}
			break;
		case 2:
			if ((cell.value == threshold)) {
				result = false;
			}
			break;
		case 3:
			if ((cell.value >= threshold)) {
				result = false;
			}
			break;
		case 4:
			if ((cell.value != threshold)) {
				result = false;
			}
			break;
		case 5:
			if ((cell.value <= threshold)) {
				result = false;
			}
			break;
		default:
			break;
		}
		return result;
	}

	// writing out pattern as custom format string
	//
	void write(final Workbook book, final CharBuffer MB, final FormatTable fp) {

		final ComplexParser parser = book.newTextFromBuffer(this);
		final FormatTokens FP2 = FormatTokens.of(book, fp);
		boolean flagC = (fp.dateSeparator.code == '/');
		int nCount1 = 0;
		int[] arr = new int[3];
		for (int REF = 0; REF < 3; REF++) {
			arr[REF] = (parts[REF].digits);
			nCount1 += arr[REF];
		}
		if (hasIndex) {
			MB.appendToken(FP2.openBracket);
			MB.appendToken(FP2.colors[indexType]);
			if (indexType == 8) {
				MB.appendNumber(indexValue + 1);
			}
			MB.appendToken(FP2.closeBracket);
		}
		if (hasFixed) {
			MB.appendToken(FP2.openBracket);
			MB.appendToken(FP2.comparisons[compareOp]);
			book.formatValue(threshold, MB, fp.decimalSeparator);
			MB.appendToken(FP2.closeBracket);
		}
		boolean bPend = false;
		int preParsedToken;
		while (parser.remaining() != 0) {
			switch (preParsedToken = (short) parser.read()) {
			case 0:
				MB.appendToken(FP2.general);
				continue;
			case 1:
			case 2:
			case 3: {
				int ch;
				boolean flag = (ch = parser.read()) == 2 && lastValue != 0;
				if (!flag) {
					MB.appendToken(preParsedToken == 2 ? FP2.hashDigit : (preParsedToken == 3 ? FP2.questionDigit : FP2.zeroDigit));
				}
				arr[ch = (arr[ch] == 0 && ch == 0 ? ch + 1 : ch)]--;
				if (flag) {
					if (arr[ch] == 0) {
						MB.appendNumber(lastValue);
					}
				} else if (parts[ch].grouping && arr[ch] != 0 && arr[ch] % 3 == 0) {
					MB.appendToken(fp.groupSeparator);
				}
				if (--nCount1 == 0) {
					int nPend = pendingAdjust;
					if (state == 5) {
						nPend += 2;
					}
					for (; nPend > 0; nPend -= 3) {
						MB.appendToken(fp.groupSeparator);
					}
				}
				continue;
			}
			case 4:
				MB.appendToken(fp.decimalSeparator);
				continue;
			case 5: {
				boolean flagParen = BookSupport.quotesCurrency(fp.localeId);
				if (flagParen) {
					MB.appendToken(FP2.quote);
				}
				MB.appendToken(fp.currencySymbol);
				if (flagParen) {
					MB.appendToken(FP2.quote);
				}
				continue;
			}
			case 6: {
				short ch0 = (short) parser.read();
				MB.append((ch0 & 1) == 0 ? FP2.exponent.symbol : Character
						.toLowerCase(FP2.exponent.symbol));
				MB.append(((ch0 & 2) == 0 ? '-' : '+'));
				continue;
			}
			case 7:
				MB.appendToken(FP2.percent);
				continue;
			case 8:
				flagC = FP2.slash.code == '/';
				MB.appendToken(FP2.slash);
				continue;
			case 9:
			case 10:
			case 11:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 41:
				flagC = false;
				break;
			case 12:
			case 13:
			case 26:
			case 27:
			case 35:
			case 36:
			case 38:
			case 39:
				break;
			case 28:
			case 40:
				bPend = true;
			case 14:
			case 37:
				if (bPend) {
					MB.appendToken(FP2.openBracket);
				}
				MB.appendRepeated((preParsedToken == 14 || preParsedToken == 28 ? FP2.second : FP2.secondAlt), parser.read());
				if (bPend) {
					MB.appendToken(FP2.closeBracket);
				}
				if (pendingAdjust != 0) {
					MB.appendToken(fp.decimalSeparator);
					MB.appendRepeated(FP2.zeroDigit, pendingAdjust);
				}
				bPend = false;
				continue;
			case 15:
			case 16:
			case 17:
				MB.appendFrom(parser, parser.read());
				continue;
			case 18: {
				final short pre6 = parser.next();
				boolean bAddSlash = BookSupport.escapesLiterals(fp.localeId)
						|| BookSupport.escapesAllLiterals(fp.localeId);
				if (!bAddSlash && (pre6 != '/' || flagC)) {
					FormatTokens SFP = FormatTokens.forLocale(book, fp.localeId);
					CharBuffer numberPattern = (!hasA && !hasB ? FP2.numberSpecials
							: FP2.dateSpecials);
					for (int REF = 0; REF < numberPattern.length; REF++) {
						if (SFP.tokenOf(numberPattern.chars[REF]) == pre6) {
							bAddSlash = true;
							break;
						}
					}
				}
				if (bAddSlash) {
					MB.appendToken(fp.escapeChar);
				}
				MB.append(parser.charAt(-1));
				continue;
			}
			case 19:
				MB.appendToken(FP2.quote);
				MB.appendFrom(parser, parser.read());
				MB.appendToken(FP2.quote);
				continue;
			case 20:
				MB.appendToken(FP2.textMarker);
				continue;
			case 21:
				MB.appendToken(FP2.fill);
				MB.append(parser.read());
				continue;
			case 22:
				MB.appendToken(FP2.skip);
				MB.append(parser.read());
				continue;
			case 23:
				MB.appendToken(fp.dateSeparator);
				continue;
			case 24:
				MB.appendToken(fp.timeSeparator);
				continue;
			case 25: {
				MB.appendToken(FP2.openBracket);
				MB.append('$');
				MB.appendFrom(parser, parser.read());
				int localeId = parser.read();
				localeId |= ((parser.read()) << 16);
				if (localeId != 0) {
					MB.append('-');
					MB.appendHex(localeId);
				}
				MB.appendToken(FP2.closeBracket);
				continue;
			}
			case 42:
				bPend = true;
				MB.appendToken(FP2.nativeDigitMarker);
				continue;
			default:
				book.recycleText(parser);
				return;
			}
			int ch1 = parser.read();
			final NumberPattern fp2 = (preParsedToken == 9 ? FP2.month
					: (preParsedToken == 10 ? FP2.day
							: (preParsedToken == 11 ? FP2.year
									: (preParsedToken == 12 ? FP2.hour
											: (preParsedToken == 13 ? FP2.minute
													: (preParsedToken == 26 ? FP2.hour
															: (preParsedToken == 27 ? FP2.minute
																	: (preParsedToken == 29 ? FP2.era
																			: (preParsedToken == 30 ? FP2.eraYear
																					: (preParsedToken == 31 ? FP2.localWeekday
																							: (preParsedToken == 32 ? FP2.monthAlt
																									: (preParsedToken == 33 ? FP2.dayAlt
																											: (preParsedToken == 34 ? FP2.yearAlt
																													: (preParsedToken == 35 ? FP2.hourAlt
																															: (preParsedToken == 36 ? FP2.minuteAlt
																																	: (preParsedToken == 38 ? FP2.hourAlt
																																			: (preParsedToken == 39 ? FP2.minuteAlt
																																					: (preParsedToken == 41 ? FP2.yearVariant
																																							: null))))))))))))))))));
			// hour tokens carry an extra AM/PM flag
			if (preParsedToken == 12 || preParsedToken == 35) {
				parser.advance();
			}
			// elapsed time tokens are written in brackets
			if (preParsedToken == 26 || preParsedToken == 27
					|| preParsedToken == 38 || preParsedToken == 39) {
				bPend = true;
			}
			if (bPend) {
				MB.appendToken(FP2.openBracket);
			}
			MB.appendRepeated(fp2, ch1);
			if (bPend) {
				MB.appendToken(FP2.closeBracket);
			}
			bPend = false;
		}
		book.recycleText(parser);
	} // end method

	// rendering this pattern for the given cell
	//
	boolean render(final Workbook book, final ComplexCell cell,
			final BookSettings BC, final CellText CB) {
        
        final FormatTable fp = book.getFormatFactory();
        final FormatTokens FP2 = FormatTokens.of(book, fp);
        final NumberPattern numFmt = fp.decimalSeparator;
        final NumberFormatter CS = book.digitSplitter;
        final DateFields Dates = book.dateFields;
        final DigitBuffer[] parts = book.digitBuffers;
        boolean bNeg = false;
        boolean omitFraction = false;
        final ComplexParser parser = book.newTextFromBuffer(this);
        CB.clear();
        if (hasIndex) {
            CB.hasColor = true;
            switch (indexType) {
                case 0: {
                    CB.color = 4;
                    break;
                }
                case 1: {
                    CB.color = 64;
                    break;
                }
                case 2: {
                    CB.color = 69;
                    break;
                }
                case 3: {
                    CB.color = 7;
                    break;
                }
                case 4: {
                    CB.color = 70;
                    break;
                }
                case 5: {
                    CB.color = 6;
                    break;
                }
                case 6: {
                    CB.color = 5;
                    break;
                }
                case 7: {
                    CB.color = 68;
                    break;
                }
                case 8: {
                    CB.color = indexValue + 8;
                    break;
                }
                default: {
                    CB.hasColor = false;
                    break;
                }
            }
        }
        if (state == 3 || state == 4) {
            final boolean isOK = hasA ? (hasB ? Dates.setDateTime(fp, cell.value, pendingAdjust) : Dates.setDate(fp, cell.value, pendingAdjust)) : Dates.setTime(cell.value, pendingAdjust);
            if (!isOK) {
                CB.fill('#', '\u00ff');
                book.recycleText(parser);
                return false;
            }
        }
        else if (state != 8 && (state != 0 || cell.isNumeric()) && state != 0) {
            double d2 = cell.value;
            if (pendingAdjust != 0) {
                d2 = com.selnotia.math.NumberMath.shiftDecimal(d2, -pendingAdjust);
            }
            for (int i = 0; i < 3; i++) {
                final DigitBuffer NP2 = parts[i];
                NP2.digits = this.parts[i].digits;
                NP2.fixedWidth = this.parts[i].fixedWidth;
                NP2.grouping = this.parts[i].grouping;
                NP2.prepare();
            }
            if (state == 7) {
                CS.split(d2, parts[0].digits + parts[1].digits, 0, 14, true, parts[0].digits);
                bNeg = CS.negative;
                parts[0].load(CS.firstDigits);
                parts[1].load(CS.secondDigits);
                parts[2].load(CS.thirdDigits);
            }
            else if (state == 6) {
                CS.splitFraction(d2, this.parts[0].digits, this.parts[2].digits, lastValue);
                bNeg = CS.negative;
                if (parts[0].digits != 0 && (CS.wholePart != 0.0 || CS.numerator == 0.0)) {
                    book.formatValueInto(CS.wholePart, CS.firstDigits,
                            fp.decimalSeparator);
                    parts[0].load(CS.firstDigits);
                }
                if (CS.numerator == 0.0 && parts[2].fixedWidth && !parts[0].isBlank()) {
                    omitFraction = true;
                    if (parts[0].isBlank()) {
                        bNeg = false;
                    }
                }
                if (!omitFraction) {
                    book.formatValueInto(CS.numerator, CS.secondDigits, numFmt);
                    parts[1].load(CS.secondDigits);
                    book.formatValueInto(CS.denominator,
                            CS.thirdDigits, numFmt);
                    parts[2].load(CS.thirdDigits);
                }
            } else {
                CS.split(d2, parts[1].digits, -1, 14, true, 0);
                bNeg = CS.negative;
                parts[0].load(CS.firstDigits);
                parts[1].load(CS.secondDigits);
                parts[2].load(CS.thirdDigits);
            }
        }

        if (bNeg && (compareOp != 3 || threshold != 0.0)) {
            CB.append('-');
        }
        
        boolean nativeDigits = false;
        while (true) {
            final short preParsedToken = (short) parser.read();
            switch (preParsedToken) {
                case 0: {
                 	if (!cell.isNumeric()) {
						cell.appendText(CB, book, fp);
						continue;
					}
					GeneralFormatter CG = new GeneralFormatter(CB, CS);
					CG.format(cell.value, compareOp, threshold);
					CG.finish(fp.decimalSeparator, nativeDigits);
                    continue;
                }
                case 1:
                case 2:
                case 3: {
                    final char ch = parser.read();
                    final DigitBuffer NP3 = parts[ch];
                    int count = NP3.remaining();
                    while (count > NP3.digits) {
                        CB.append(NP3.next());
                        --count;
                        if (NP3.grouping && count > 0 && count % 3 == 0) {
                            CB.appendToken(fp.groupSeparator);
                        }
                    }
                    char digit = '\0';
                    if (!NP3.fixedWidth && (state != 6 || ch != 2 || preParsedToken != 3) ? count == NP3.digits : count > 0) {
                        digit = NP3.next();
                    }
                    else if (preParsedToken != 1 && (ch != 0 || state != 6 || !omitFraction)) {
                        if (preParsedToken == 3) {
                            digit = ' ';
                        }
                    }
                    else {
                        digit = '0';
                    }
                    if (digit != '\0') {
                        if (digit == ' ') {
                            CB.appendSpaceFor('0', CB.length);
                        }
                        else {
                            CB.append(digit);
                        }
                        int left = NP3.remaining();
                        if (NP3.grouping && left > 0 && left % 3 == 0) {
                            CB.appendToken(fp.groupSeparator);
                        }
                    }
                    --NP3.digits;
                    continue;
                }
                case 4: {
                    final DigitBuffer NP4 = parts[0];
                    for (int count2 = NP4.remaining(); count2 > 0; --count2) {
                        CB.append(NP4.next());
                    }
                    CB.appendToken(fp.decimalSeparator);
                    continue;
                }
                case 5: {
                    CB.appendToken(fp.currencySymbol);
                    continue;
                }
                case 6: {
                    final char ch = parser.read();
                    CB.append(((ch & 0x1) == 0) ? FP2.exponent.symbol : Character.toLowerCase(FP2.exponent.symbol));
                    if (CS.negativeExponent) {
                        CB.append('-');
                        continue;
                    }
                    if ((ch & 0x2) != 0x0) {
                        CB.append('+');
                    }
                    continue;
                }
                case 7: {
                    CB.appendToken(FP2.percent);
                    continue;
                }
                case 8: {
                    if (omitFraction) {
                        CB.appendSpaceForToken(FP2.slash, CB.length);
                        continue;
                    }
                    CB.appendToken(FP2.slash);
                    continue;
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 41:
                    break;
                case 15:
                case 16:
                case 17: {
                    final char ch = parser.read();
                    int nStart2 = 0;
                    int nEnd2 = 0;
                    // text is "AM/PM": pick the half for the hour
                    for (int i2 = 0; i2 < ch; ++i2) {
                        if (parser.peekAt(i2) == '/') {
                            if (Dates.hour < 12) {
                                nEnd2 = i2;
                            }
                            else {
                                nStart2 = i2 + 1;
                                nEnd2 = ch;
                            }
                            break;
                        }
                    }
                    int i2 = nStart2;
                    while (i2 < nEnd2) {
                        CB.append(parser.charAt(i2++));
                    }
                    parser.skipChars(ch);
                    continue;
                }
                case 18: {
                    CB.append(parser.read());
                    continue;
                }
                case 19: {
                    CB.appendFrom(parser, parser.read());
                    continue;
                }
                case 20: {
                    cell.appendText(CB, book, fp);
                    continue;
                }
                case 21: {
                    CB.fillPos = CB.length;
                    CB.fillChar = parser.read();
                    continue;
                }
                case 22: {
                    CB.appendSpaceFor(parser.read(), CB.length);
                    continue;
                }
                case 23: {
                    CB.appendToken(fp.dateSeparator);
                    continue;
                }
                case 24: {
                    CB.appendToken(fp.timeSeparator);
                    continue;
                }
                case 25: {
                    CB.appendFrom(parser, parser.read());
                    parser.advance();
                    parser.advance();
                    continue;
                }
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40: {
                    break;
                }
                case 42: {
                    nativeDigits = true;
                    for (int l = 0; l < parts.length; ++l) {
                        parts[l].setZeroDigit('\u0e50');
                    }
                    continue;
                }
                default: {
                    book.recycleText(parser);
                    return true;
                }
            }
            final int startPos = CB.length;
            char ch = parser.read();
            int value = 0;
            numeric: {
                switch (preParsedToken) {
                    case 9: {
                        switch (ch) {
                            case 1:
                            case 2: {
                                value = Dates.month;
                                break numeric;
                            }
                            case 3: {
                                CB.appendText(fp.shortMonthName(Dates.month));
                                continue;
                            }
                            case 4: {
                                CB.appendText(fp.monthName(Dates.month));
                                continue;
                            }
                            default: {
                                CB.appendRange(fp.monthName(Dates.month), 0, 1);
                                continue;
                            }
                        }
                    }
                    case 10: {
                        switch (ch) {
                            case 1:
                            case 2: {
                                value = Dates.day;
                                break numeric;
                            }
                            case 3: {
                                CB.appendText(fp.shortDayName(Dates.weekday));
                                continue;
                            }
                            default: {
                                CB.appendText(fp.dayName(Dates.weekday));
                                continue;
                            }
                        }
                    }
                    case 11: {
                        if (CB.longYear) {
                            ch = '\u0004';
                        }
                        value = ch < 3 ? Dates.year % 100 : (int) Dates.year;
                        break numeric;
                    }
                    case 12: {
                        value = ((parser.read() == '\0') ? ((int) Dates.hour) : ((int) Dates.hour12));
                        break numeric;
                    }
                    case 13: {
                        value = Dates.minute;
                        break numeric;
                    }
                    case 14:
                    case 28: {
                        if (preParsedToken == 28) {
                            final int startPos2 = CB.length;
                            CS.format(Dates.elapsedSeconds(), CB,
                                    numFmt);
                            while (CB.length - startPos2 < ch) {
                                CB.insert('0', startPos2);
                            }
                        }
                        else {
                            CB.appendPadded(Dates.second, ch);
                        }
                        if (pendingAdjust != 0) {
                            CB.appendToken(fp.decimalSeparator);
                            CB.appendPadded(Dates.millis, pendingAdjust);
                        }
                        continue;
                    }
                    case 27: {
                        value = Dates.elapsedMinutes();
                        break numeric;
                    }
                    case 29: {
                        switch (ch) {
                            case 1: {
                                CB.appendName(Dates.eraInitial);
                                break;
                            }
                            case 2: {
                                CB.appendName(Dates.eraShort);
                                break;
                            }
                            default: {
                                CB.appendName(Dates.eraFull);
                                break;
                            }
                        }
                        continue;
                    }
                    case 30: {
                        break;
                    }
                    case 31: {
                        switch (ch) {
                            case 3: {
                                CB.appendText(fp.shortDayName(Dates.weekday));
                                break;
                            }
                            default: {
                                CB.appendText(fp.dayName(Dates.weekday));
                                break;
                            }
                        }
                        continue;
                    }
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41: {
                        break numeric;
                    }
                    default: {
                        value = Dates.elapsedHours();
                        break numeric;
                    }
                }
                // first year of the era
                if (Dates.year == 1912 && fp.localeKind == 6) {
                    CB.append('\u5143');
                    continue;
                }
                value = Dates.eraYear;
            }
            CB.appendPadded(value, ch);
        }
	} // end method

	void adjustValue(Workbook book, ComplexCell cell) {

		double t = cell.value;
		if (t != 0.) {
			NumberFormatter CS = book.digitSplitter;
			int scale = pendingAdjust;
			int nCount;
			switch (state) {
			case 0: {
				nCount = 15;
				scale = com.selnotia.math.NumberMath.floorInt(com.selnotia.math.NumberMath.log10(t));
				break;
			}
			case 1:
			case 2:
			case 5: {
				nCount = parts[1].digits;
				break;
			}
			case 6: {
				CS.splitFraction(t, parts[0].digits, parts[2].digits,
						lastValue);
				t = CS.wholePart
						+ (CS.numerator / CS.denominator);
				if (CS.negative) {
					t = -t;
				}
				cell.value = t;
				return;
			}
			case 7: {
				nCount = parts[0].digits + parts[1].digits;
				scale = com.selnotia.math.NumberMath.floorInt(com.selnotia.math.NumberMath.log10(t));
				break;
			}
			default: {
				return;
			}
			}
			cell.value = com.selnotia.math.NumberMath.roundDigits(t, nCount - scale);
		}
	} // end method

	boolean isOpen() {
		return 1 == state || state == 2 || state == 5
				|| state == 7
				|| state == 6;
	}

}
