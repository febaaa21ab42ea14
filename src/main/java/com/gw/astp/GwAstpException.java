/*
 * Unchecked exception used to wrap key, cipher and digest failures, optionally keeping the
 * original cause.
 */
package com.gw.astp;

/**
 * 加解密过程中发生的运行时异常
 */
public class GwAstpException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GwAstpException(String message) {
		super(message);
	}

	public GwAstpException(String message, Throwable cause) {
		super(message, cause);
	}
}
