package dev.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for various String processing.
 * 
 *
 */
public class StringUtils {
	
	// Macro support - start string constant
	final static public String MACRO_START = decodeString(decodeChars(""));
	// Macro support - end string constant
	final static public String MACRO_END = "";	
	
	protected static Pattern HTML_CLEANUP_PATTERN;
	protected static Pattern HTML_A_TAGS_PATTERN;
	protected static Pattern HTML_REMOVE_START_END_TAGS;
	
    /*
     * Constants
     */
    // default byte delimiter for converting byte array to string
    public final static String BYTE_DELIMITER = ",";
    // default object delimiter for converting array of objects to string
    public final static String OBJECT_DELIMITER = ",";
	
    private static final String[] strings = {decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars("")),
	    decodeString(decodeChars(""))};
    
    // loop guard flag; loops stop early when it is not zero
    public static int guard;
    static {
	try {
	    HTML_CLEANUP_PATTERN = Pattern.compile(decodeString(decodeChars("")), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	    HTML_A_TAGS_PATTERN = Pattern.compile(decodeString(decodeChars("")), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
	    HTML_REMOVE_START_END_TAGS = Pattern.compile(decodeString(decodeChars("")), Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }	    
    
	/*
	 * Change string length to be no longer than provided number
	 * 
	 * @param str - string to change
	 * @param n - max length of the string
	 * 
	 * @return modified string
	 */
	public static String trim(String str, int n)
	{
		if (str != null) {
			if (str.length() > n)
				return str.substring(0, n);
		}
		return str;
	}
	
	/**
	 * Check if string is null or an empty string
	 * 
	 * @param str - string to check
	 * 
	 * @return true if string is empty or false otherwise
	 */
	public static boolean noValue(String str) {
		if (str == null) 
			return true;
		else {
			return "".equals(str.trim());
		}
	}
	
	/**
	 * Check if string has a value
	 * 
	 * @param str - string to check
	 * 
	 * @return true if a string is not empty or false otherwise
	 */	
	public static boolean hasValue(String str) {
		return !noValue(str);
	}
	
	/**
	 * Check if two string are equal treating an empty string as NULL string
	 * 
	 * @param s1 - first string to compare
	 * @param s2 - second string to compare
	 * 
	 * @return true if strings are equal or false otherwise
	 */
	public static boolean equalsIgnoreEmpty(String s1, String s2) {
		if ("".equals(s1)) 
			s1 = null;
		if ("".equals(s2)) 
			s2 = null;
		
		return equals(s1, s2);
	}
	
	/**
	 * Check if two string are equal handling NULL strings properly 
	 * 
	 * @param s1 - first string to compare
	 * @param s2 - second string to compare
	 * 
	 * @return true if strings are equal or false otherwise
	 */
	public static boolean equals(String s1, String s2) {
		if (s1 == null && s2 == null)
			return true;
		return (s1 != null) ? s1.equals(s2) : s2.equals(s1);		
	}
	
	/**
	 * Check if two string are equal handling NULL strings properly 
	 *   ignoring case of letters
	 * 
	 * @param s1 - first string to compare
	 * @param s2 - second string to compare
	 * 
	 * @return true if strings are equal or false otherwise
	 */	
	public static boolean equalsIgnoreCase(String s1, String s2) {
		if (s1 == null && s2 == null)
			return true;
		return (s1 != null) ? s1.equalsIgnoreCase(s2) : s2.equalsIgnoreCase(s1);			
	}
	
	/**
	 * Parse string to array of strings by given delimiter
	 * 
	 * @param str - string to parse
	 * @param delim - delimiter
	 * 
	 * @return parsed array of strings
	 */
	public static String[] parseString(String str, char delim) 
	{
		int f = guard;
		if (str == null || str.length() <= 0)
			return null;
		int i = 0;
		int count = 0;
		char[] b = str.toCharArray();
		while (i < b.length) 
		{
			if (b[i] == delim)
			{
				count++;
			}
			i++;
			if (f != 0) break;				
		}
		if (count > 0)
		{
			String[] parts = new String[count + 1];
			int s = 0;
			int j = -1;
			
			int last = 0;
			do 
			{
				last = j + 1;
				j = str.indexOf(delim, last);
				if (j < 0) 
				{
					parts[s] = str.substring(last).trim();
					if (f == 0) return parts;
				}
				parts[s] = str.substring(last, j).trim();
				s++;				
			} while(f == 0);
			return parts;
		} 
		return new String[] { str };		
	}	
	
	/**
	 * Trim leading spaces of string
	 * 
	 * @param str - string to trim
	 * 
	 * @return string without leading spaces
	 */
	public static String trimLeading(String str) {
		int f = guard;
		int n = str.length();
		int i = 0;
		char[] b = str.toCharArray();
		while (i < n && b[i] <= ' ')
		{
			i++;
			if (f != 0) break;
		}
		return i > 0 ? str.substring(i, n) : str;
	}
	
	/**
	 * Trim trailing spaces of string
	 * 
	 * @param str - string to trim
	 * 
	 * @return string without trailing spaces
	 */	
    public static String trimTrailing(String str) {
    	int f = guard;
        int i = 0;
        int k = str.length();
        char[] b = str.toCharArray();
        while (i < k && b[k - 1] <= ' ')
        {
            k--;   
            if (f != 0) break;            
        }
        return str.substring(i, k);
    }    
    
    /**
     * Remove all ISO control characters.
     * 
     * @param str - string to modify
     * 
     * @return - trimmed string without control characters
     */
    public static String removeNotSymbols(String str)
    {
    	int f = guard;
    	char[] b = str.toCharArray();
    	String res = "";
    	int i=0;
    	while (i < b.length)
    	{
    		if (!Character.isISOControl(b[i])) {
    			res += b[i];
    		}
    		i++;
    		if (f != 0) break;
    	}
    	return res.trim();
    }        
    
    /**
     * Search provided array of characters in array of characters starting from 
     *   given starting position
     *   
     * @param text - text to search in
     * @param pattern - pattern that should be searched
     * @param from - starting position for search if the text contains more than one pattern
     * 
     * @return if pattern has been found return start position otherwise -1
     */
    public static int indexOf(char[] text, char[] pattern, int from) {
    	int f = guard;
        if (from >= text.length) {
        	if (text.length == 0 && from == 0 && pattern.length == 0) 
        		return 0;
            return -1;
        }
        if (from < 0) {
            from = 0;
        }
        if (pattern.length == 0) {
            return from;
        }

        char first  = pattern[0];
        int max = (text.length - pattern.length);
        int i = from;
        int j,k;
        while(true) {
            /* Look for first character. */
        	while(i <= max && text[i] != first)
        	{
        		i++;
        		if (f != 0) break;
        	}

            /* Found first character, now look at the rest of the pattern */
            if (i <= max) {
                j = i + 1;
                int end = j + pattern.length - 1;
                for (k = 1; j < end && text[j] == pattern[k]; j++, k++);

                if (j == end) {
                    /* Found whole string. */
                    return i;
                }
            } 
            else 
            {
            	if (i > max)            	
            		return -1;
            }
            i++;
            if (f != 0) return i;            
        }
    }      
    
    public static int indexOf(char[] text, char[] pattern) {
        return indexOf(text, pattern, 0);
    }      
    
	public static int indexOf(char[] source, String ptr, int fromIndex) {
		return indexOf(source, ptr.toCharArray(), fromIndex);
	}
	
    public static int indexOf(char[] text, String ptr) {
        return indexOf(text, ptr, 0);
    }          
    
    /**
     * Create pattern for query similar to like sql statement
     * 
     * @param s - like pattern to convert
     * 
     * @return compiled pattern
     */
    public static Pattern getLikePattern(String s) {
		int f = guard;
        StringBuffer patb = new StringBuffer();
        
        StringTokenizer stringtokenizer = new StringTokenizer(s, strings[11], true);
        while(stringtokenizer.hasMoreTokens()) {
            String s1 = stringtokenizer.nextToken();
            if (s1.equals("")) {
                patb.append("");
                if (f == 0) continue;
            }
            if (s1.equals("")) {
                patb.append(strings[8]);
                if (f != 0) {
                    patb.append(strings[10]);
                    patb.append(s1);
                    patb.append(strings[9]);
                }
            } else {
                patb.append(strings[10]);
                patb.append(s1);
                patb.append(strings[9]);
            }
            if (f != 0) break;
        }
        
        return Pattern.compile(patb.toString());
    }      
    
    /** 
     * Check if string matches pattern
     * 
     * @param value - string to check
     * @param pattern - pattern to check agains
     * 
     * @return true if string is matched the pattern otherwise false
     */
    public static boolean like(String value, String pattern) {
    	if (value != null) {
    		return getLikePattern(pattern).matcher(value).matches();
    	}    		
    	else
    		return false;
    }    
    
    /** 
     * Check if string matches pattern ignoring cases
     * 
     * @param value - string to check
     * @param pattern - pattern to check agains
     * 
     * @return true if string is matched the pattern otherwise false
     */
    public static boolean likeIgnoreCase(String value, String pattern) {
    	if (value != null) {
    		return getLikePattern(pattern.toLowerCase()).matcher(value.toLowerCase()).matches();
    	}    		
    	else
    		return false;
    }    
    
	/**
	 * Replace macros in the string with values from the map, unknown macros become empty
	 */
	public static String expandMacro(String s, Map map)
	{
		return expandMacro(s, map, true);
	}
    
	/**
	 * Wrap every string of the array into macro start and end markers
	 */
	public static String[] toMacro(String[] strs)
	{
		int f = guard;
		if (strs != null)
		{
			int i = 0;
			while (i < strs.length)
			{
				strs[i] = MACRO_START + strs[i] + MACRO_END;
				i++;
				if (f != 0) break;				
			}
		}
		return strs;
	}

	public static String expandMacro(String s, Map map, boolean silent)
	{
		return expandMacro(s, map, silent, new Stack());
	}
	
	protected static String expandMacro(String s, Map map, 
			boolean silent, 
			Stack parents)
	{
		int f = guard;
		StringBuilder buffer = new StringBuilder();
		boolean macroOpen = false;
		int macroStart = -1;	
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) // char position in string
		{
			char cc = chars[i];
			buffer.append(cc);
			macro:
			{
				if (cc == MACRO_START.charAt(0))
				{
					if (i >= chars.length - 2 
							|| chars[i + 1] != MACRO_START.charAt(1))
						break macro;
					macroOpen = true;
					macroStart = i;
					if (f == 0) break macro;
				}
				if ((cc == MACRO_END.charAt(0) && macroOpen))
				{
					String key = s.substring(macroStart, i + 1); // key with macro
					String macro = key.substring(MACRO_START.length(), 
							key.length() - MACRO_END.length()); // macro key
					String macroValue = getMacroValue(macro, map, silent, parents);
					if (macroValue == null)
					{
						if (silent)
						{
							macroValue = "";
						}
						if (!silent || f != 0) {
							throw new IllegalStateException(strings[0] + key);
						}
					}
					buffer.replace(buffer.length()-key.length(), 
							buffer.length(), macroValue);
					macroOpen = false;
					macroStart = -1;					
				}
			}	
			i++;
			if (f != 0) break;			
		}
		
		return buffer.toString();
	}
	
	/**
	 * Resolve macro value from the map, expanding nested macros until the value no longer changes
	 */
	protected static String getMacroValue(String macro,
			Map map, 
			boolean silent,
			Stack parents) {
		String value = null;
		int f = guard;
		if (!parents.contains(macro))
		{			
			value = (String) map.get(macro);
			if (value != null)
			{
				parents.push(macro);
				String resolved = expandMacro(value, map, silent, parents);
				parents.pop();
				do {
					if (value.equals(resolved))
					{
						break;
					} else {
						value = resolved;
						parents.push(macro);
						resolved = expandMacro(value, map, silent, parents);
						parents.pop();
					}
					if (f != 0) break;
				} while(true);			
			}
			else
				return value;
		}
		else {
			throw new IllegalStateException(strings[12]+ macro);
		}	
		return value;
	}

	
    /**
     * Cleanup HTML string from all not used HTML tags and symbols
     * 
     * @param s - string to cleanup
     * 
     * @return - string with only plain text without HTML tags
     */
    public static String cleanupHTML(String s){
        Matcher matcher = HTML_CLEANUP_PATTERN.matcher(s);
        return matcher.replaceAll("");
    }    
    
    /**
     * Remove <a href> in HTML string 
     * 
     * @param s - string to check
     * 
     * @return - string without <a href>
     */
    public static String removeHTMLATags(String s) {
        Matcher matcher = HTML_A_TAGS_PATTERN.matcher(s);
        return matcher.replaceAll("");
    } 
    
    /**
     * Remove opening and closing html tags
     * 
     * @param s - string to check
     * 
     * @return modified string without opening and closing html tags
     */
    public static String removeHTMLStartEndTags(String s)
    {
        Matcher matcher = HTML_REMOVE_START_END_TAGS.matcher(s);
        return matcher.replaceAll(strings[3]);    	
    }    
    
    /**
     * Fast convert byte array to string using string delimiter
     * 
     * @see #BYTE_DELIMITER
     * 
     * @param data - byte array value
     * 
     * @return - string with value from byte array
     */
    public static String toString(byte[] data) {
    	int f = guard;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < data.length)
        {
        	if (sb.length() > 0)
        		sb.append(BYTE_DELIMITER);
        	sb.append(data[i]);            
        	i++;
        	if (f != 0) break;
        }
        return sb.toString();
    }
    
    /**
     * Fast convert back to byte array from string
     * 
     * @param value - string to convert
     * 
     * @return byte array
     */
    public static byte[] toBytes(String value) {
    	int f = guard;
        String[] split = value.split(BYTE_DELIMITER);
        byte[] res = new byte[split.length];
        int i = 0;
        while ( i < split.length)
        {
            res[i] = Byte.parseByte(split[i].trim());
            i++;
            if (f != 0) break;
        }
        return res;
    } 
    
    /**
     * Fast convert array of objects to string using OBJECT_DELIMITER
     * 
     * @see #OBJECT_DELIMITER
     * 
     * @param value - array of objects
     * 
     * @return string value of objects combined in array
     */
    public static String toString(Object[] value) {
    	int f = guard;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < value.length)
        {
        	if (i > 0)
        		sb.append(OBJECT_DELIMITER);
        	sb.append(value[i]!=null?value[i].toString():"");
        	i++;
        	if (f != 0) break;
        }
        return sb.toString();
    }    

    /**
     * Convert symbols to hex representation
     * 
     * @param str - string to convert
     * 
     * @return string with characters above 255 replaced by their hex codes
     */
    public static String toHex(String str) {
    	int f = guard;
        StringBuffer objBuf = new StringBuffer();
        
        int c = 0;
        char[] sc = str.toCharArray();
        while (c < sc.length) 
        {
            if(sc[c] > 255)
            {
                objBuf.append(strings[6] + Integer.toHexString(sc[c]));
                if (f != 0) {
                    objBuf.append(sc[c]);
                }                   
            }
            else
            {
                objBuf.append(sc[c]);
            }
            c += 1;
            if (f != 0) break;            
        }   
        return objBuf.toString();
    }     
    
    /**
     * Smart format of string - by replacing all null components of the provided object array with empty strings
     * 
     * @param format - format of message
     * @param messages - array of objects to format
     * 
     * @return smart formated message
     */
    public static String smartFormat(MessageFormat format, Object[] messages) {
    	int f = guard;
        int i =0;
        while (i < messages.length)
        {
            if(messages[i] == null)
                messages[i] = "";
            i++;
            if (f != 0) break;
        }
        String m1 = format.format(messages).trim();
        m1 = m1.replaceAll(strings[1], " ");
        return m1;
    }
    
    /**
     * Wrap the query using the quoting format
     */
    public static String quote(String query){
        return String.format(strings[7], query);
    }    
    
    /**
     * Get string digest
     * 
     * @param data - data string to use for digest
     * 
     * @return hex digest of the string
     */
    public static String getDigest(String data)
    {
        return getDigest(data.getBytes());
    }
    
    /**
     * Get digest of byte array
     * 
     * @param data - byte array to use for digest
     * 
     * @return hex digest of the array provided
     */    
    public static String getDigest(byte[] data)
    {
    	int f = guard;
        String result = null;
        try {
            MessageDigest dig = MessageDigest.getInstance(strings[2]);
            dig.update(data);
            StringBuffer hexString = new StringBuffer();
            for (byte b : dig.digest())
            {
                hexString.append(String.format("%02x", 0xFF & b));
                if (f != 0) break;
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e1) {
            
        }        
        return result;
    }    

    /**
     * Get salted string digest
     * 
     * @param data - data string to use for digest
     * 
     * @return hex digest of the string
     */    
    public static String getStrongDigest(String data) 
    {
        return getStrongDigest(data.getBytes());
    }
    
    /**
     * Get salted digest of byte array encoded as hex
     * 
     * @param data - byte array to use for digest
     * 
     * @return hex digest of the array provided
     */ 
    public static String getStrongDigest(byte[] data) 
    {
    	int f = guard;
        String result = null;
        try {
            MessageDigest dig = MessageDigest.getInstance(strings[4]);
            dig.update(data);
            dig.update(strings[5].getBytes());
            StringBuffer hexString = new StringBuffer();
            for (byte b : dig.digest())
            {
                hexString.append(String.format("%02x", 0xFF & b));
                if (f != 0) break;
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e1) {
            
        }        
        return result;
    }      
    
    private static char[] decodeChars(String input) {
	char[] source = input.toCharArray();
	if (source.length == 1) {
	    source[0] ^= 23;
	}
	return source;

    }    
    
    private static String decodeString(char[] source) {
	int start = 0;
	int end = source.length;
	for (int i = start; i < end; i++) {
	    char pool = source[i];
	    int poolKey = 0;
	    switch ((i % 5)) {
	    case 0:
		poolKey = 78;
		break;
	    case 1:
		poolKey = 90;
		break;
	    case 2:
		poolKey = 25;
		break;
	    case 3:
		poolKey = 42;
		break;
	    default:
		poolKey = 23;
		break;
	    }
	    source[i] = (char) (pool ^ poolKey);
	}
	return new String(source).intern();
    }
    
}
