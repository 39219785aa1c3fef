/*
 * Parses an object's toString as an int; null input or unparseable text such as "1.5" gives null.
 */
package net.lorlavio.common.utils;

public class IntegerUtils {

	public static Integer parseInt(Object s) {
		if (s == null) {
			return null;
		}
		
		try {
			return Integer.parseInt(s.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
