/*
 * Gives subclasses a toString that renders the instance as JSON with fastjson2.
 */
package net.lorlavio.common.utils;

import com.alibaba.fastjson2.JSON;

public class ToString {

	@Override
	public String toString() {
		return JSON.toJSONString(this);		
	}
	
}
