/*
 * Thin static wrappers that Base64-encode and decode whole byte arrays with java.util.Base64's
 * basic encoder and decoder.
 */
package com.gw.astp;

import java.util.Base64;

/**
 * Base64编码工具类，交由java.util.Base64处理
 */
public class GwAstpBase64Tool {

	public static byte[] encodeBase64(byte[] src){
		return Base64.getEncoder().encode(src);
	}

	public static byte[] decodeBase64(byte[] src){
		return Base64.getDecoder().decode(src);
	}
}
