package dev.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

  @Test
  public void trimCutsToLength() {
    assertEquals("abc", StringUtils.trim("abcdef", 3));
    assertEquals("ab", StringUtils.trim("ab", 3));
    assertNull(StringUtils.trim(null, 3));
  }

  @Test
  public void noValueAndHasValue() {
    assertTrue(StringUtils.noValue(null));
    assertTrue(StringUtils.noValue("  "));
    assertFalse(StringUtils.noValue("x"));
    assertTrue(StringUtils.hasValue(" x "));
    assertFalse(StringUtils.hasValue(""));
  }

  @Test
  public void equalityWithNulls() {
    assertTrue(StringUtils.equals(null, null));
    assertFalse(StringUtils.equals(null, "a"));
    assertFalse(StringUtils.equals("a", null));
    assertTrue(StringUtils.equals("a", "a"));
    assertTrue(StringUtils.equalsIgnoreEmpty("", null));
    assertFalse(StringUtils.equalsIgnoreEmpty("", "a"));
    assertTrue(StringUtils.equalsIgnoreCase("ABC", "abc"));
    assertFalse(StringUtils.equalsIgnoreCase(null, "abc"));
  }

  @Test
  public void parseStringSplitsAndTrims() {
    assertArrayEquals(new String[] {"abc"}, StringUtils.parseString("abc", ','));
    assertArrayEquals(new String[] {"a", "b", "", "c"}, StringUtils.parseString(" a , b,, c ", ','));
    assertNull(StringUtils.parseString(null, ','));
  }

  @Test
  public void trimLeadingAndTrailing() {
    assertEquals("a b  ", StringUtils.trimLeading("  a b  "));
    assertEquals("  a b", StringUtils.trimTrailing("  a b  "));
    assertEquals("", StringUtils.trimTrailing("   "));
  }

  @Test
  public void removeNotSymbolsDropsControlCharacters() {
    assertEquals("ab c", StringUtils.removeNotSymbols(" a\u0001b\t c\n"));
  }

  @Test
  public void indexOfFindsPattern() {
    char[] text = "abcabc".toCharArray();
    assertEquals(1, StringUtils.indexOf(text, "bc"));
    assertEquals(4, StringUtils.indexOf(text, "bc", 2));
    assertEquals(-1, StringUtils.indexOf(text, "bd"));
    assertEquals(-1, StringUtils.indexOf(text, "cab", 3));
    assertEquals(2, StringUtils.indexOf(text, "", 2));
  }

  @Test
  public void bytesRoundTrip() {
    byte[] bytes = {1, -2, 127, -128, 0};
    assertEquals("1,-2,127,-128,0", StringUtils.toString(bytes));
    assertArrayEquals(bytes, StringUtils.toBytes(StringUtils.toString(bytes)));
  }

  @Test
  public void objectsJoinedWithDelimiter() {
    assertEquals("a,1,true", StringUtils.toString(new Object[] {"a", 1, true}));
    assertEquals(",a,", StringUtils.toString(new Object[] {null, "a", null}));
  }
}
