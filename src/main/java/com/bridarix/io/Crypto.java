package com.bridarix.io;

/**
 * Holds the checked exception that an Avro.CryptoManager may throw when it looks up an encryption
 * name.
 */
public class Crypto {
	public static class CryptoException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
