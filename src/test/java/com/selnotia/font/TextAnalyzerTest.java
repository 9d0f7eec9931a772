/*
 * Analyses a Hebrew word followed by digits and expects direction 2. It then reorders one run
 * covering the line and expects a separate output text that starts with U+200F, the right-to-left
 * mark, and a run widened to include it. A Latin line goes through the same call and leaves the
 * source itself as the result.
 */
package com.selnotia.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.selnotia.util.CharBuffer;

/** Lines of text classified by direction and put out in display order. */
class TextAnalyzerTest
{
	@Test
	void rightToLeftRunStartsWithAMarkOfTheLinesDirection()
	{
		TextAnalyzer analyzer = TextAnalyzer.getInstance(0);
		CharBuffer hebrew = new CharBuffer("\u05e9\u05dc\u05d5\u05dd 12");
		int[] levels = analyzer.analyze(new int[hebrew.length], hebrew);
		assertEquals(2, analyzer.getDirection(levels));

		StyledText source = new StyledText();
		source.setText(hebrew);
		LineLayout line = new LineLayout(source, analyzer.localeId);
		// The run is added ending at length - 1; after reordering it spans 0 to hebrew.length,
		// because the output has gained one character.
		line.addRun(0, hebrew.length - 1);
		analyzer.reorderRuns(line, levels);
		assertSame(line.output, line.result);
		assertEquals("\u200f\u05e9\u05dc\u05d5\u05dd 12", line.result.getText().toString());
		assertEquals(0, line.getRun(0).start);
		assertEquals(hebrew.length, line.getRun(0).end);

		CharBuffer latin = new CharBuffer("abc");
		source.setText(latin);
		LineLayout plain = new LineLayout(source, analyzer.localeId);
		analyzer.reorderRuns(plain, analyzer.analyze(new int[3], latin));
		// Left-to-right text gets no output of its own, so the result is the source object.
		assertSame(source, plain.result);
	}
}
