/*
 * JSON helpers on fastjson2, plus a formatter that fills "{name}" placeholders from a map. Pretty
 * output is a static flag, read once from the json.pretty.format environment variable and
 * changeable through configPrettyFormat. toString checks this flag on each call. Failed parses are
 * logged and give null.
 */
package net.lorlavio.common.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(JSONUtils.class);

	private static boolean prettyFormat;

	static {
		// Without the variable, output is pretty. BooleanUtils.toBoolean reads values such as
		// "true", "yes" or "on" as true and any other value as false.
		prettyFormat = true;
		String env = System.getenv("json.pretty.format");
		if (env != null) {
			prettyFormat = BooleanUtils.toBoolean(env);
		}
	}

	public static void configPrettyFormat(boolean prettyFormat) {
		JSONUtils.prettyFormat = prettyFormat;
	}

	public static <T> T parse(String s, Type valueType) {
		T obj = null;
		try {
			obj = JSON.parseObject(s, valueType);
		} catch (Exception e) {
			LOGGER.error("parse fail {} {}", s, valueType, e);
		}

		return obj;
	}

	/**
	 * Text that starts with neither '[' nor '{', including text with leading whitespace, gives
	 * null, and a null string throws.
	 */
	public static Object parse(String s) {
		Object obj = null;
		String ARR_START_CHAR = "[";
		String MAP_START_CHAR = "{";
		if (s.startsWith(ARR_START_CHAR)) {
			obj = parse(s, ArrayList.class);
		} else if (s.startsWith(MAP_START_CHAR)) {
			obj = parse(s, HashMap.class);
		}
		return obj;
	}

	public static String format(String str, Map<String, Object> param) {
		// The lazy match makes "{a}{b}" two placeholders rather than one.
		Pattern pattern = Pattern.compile("\\{(.*?)\\}");
		if (param == null) {
			return str;
		}

		try {
			Matcher matcher = pattern.matcher(str);
			while (matcher.find()) {
				String key = matcher.group();
				String name = key.substring(1, key.length() - 1).trim();
				Object value = param.get(name);
				
				if (value != null) {
					// Every copy of the placeholder is replaced: "Hi {name}" with name "Bob" gives
					// "Hi Bob". Placeholders with no value stay as written.
					str = str.replace(key, value.toString());
				}
			}
			return str;
		} catch (Exception e) {
			LOGGER.error("format fail {} {}", str, param, e);
		}
		return null;
	}

	public static String toString(Object obj) {
		if (JSONUtils.prettyFormat) {
			// The pretty form also writes null map values, which the compact form leaves out.
			return JSON.toJSONString(obj, JSONWriter.Feature.PrettyFormat, JSONWriter.Feature.WriteMapNullValue);
		} else {
			return JSON.toJSONString(obj);
		}
	}
}
