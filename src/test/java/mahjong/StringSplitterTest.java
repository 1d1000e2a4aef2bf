/*
 * Pins how StringSplitter counts and hands out tokens, covering empty fields, multi-character
 * separators and an empty separator. tokens() writes the count, then each token in brackets.
 */
package mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringSplitterTest {

	private static String tokens(String source, String separator) {
		StringSplitter splitter = new StringSplitter(source, separator);
		StringBuilder out = new StringBuilder().append(splitter.count());
		while (splitter.hasMoreTokens()) {
			out.append('[').append(splitter.nextToken()).append(']');
		}
		return out.toString();
	}

	@Test
	public void splitsOnTheSeparatorIntoCountedTokens() {
		StringSplitter splitter = new StringSplitter("开始,帮助", ",");
		assertEquals(2, splitter.count());
		assertTrue(splitter.hasMoreTokens());
		assertEquals("开始", splitter.nextToken());
		assertEquals("帮助", splitter.nextToken());
		assertFalse(splitter.hasMoreTokens());
	}

	@Test
	public void keepsEmptyFieldsAndTheTextAfterTheLastSeparator() {
		// "a,,b," has three commas and so four fields, the last of them empty; an empty source
		// still yields one empty token.
		assertEquals("4[a][][b][]", tokens("a,,b,", ","));
		assertEquals("1[]", tokens("", ","));
		assertEquals("1[abc]", tokens("abc", ","));
	}

	@Test
	public void multiCharacterSeparatorsMatchWithoutOverlap() {
		assertEquals("2[a][b:c]", tokens("a::b:c", "::"));
		// "aaa" matches "aa" only at 0, leaving an empty field before the match and "a" after it.
		assertEquals("2[][a]", tokens("aaa", "aa"));
	}

	@Test
	public void emptySeparatorGivesNoTokens() {
		assertEquals("0", tokens("abc", ""));
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void nextTokenPastTheEndThrows() {
		StringSplitter splitter = new StringSplitter("a", ",");
		splitter.nextToken();
		splitter.nextToken();
	}
}
