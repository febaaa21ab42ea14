/*
 * Renders bytes as uppercase hex, two digits each; masking with 0xFF turns -1 into FF, not a
 * sign-extended value.
 */
package com.gw.astp;

/**
 * 16进制工具类
 */
public class HexUtil {

	/**
	 * 二进制流转化为大写的16进制字符串，每个字节两位
	 */
	public static String byteToHex(byte[] bytes){
		StringBuilder sb=new StringBuilder(bytes.length*2);
		for(byte b:bytes){
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
