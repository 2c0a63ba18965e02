/*
 * Receives debug messages and caught exceptions; both method bodies are empty, so calls have no
 * effect.
 */
package com.talrora;

class APISUtil {

	protected static void debug(String msg) {
	}

	protected static void error(Exception e) {
	}
}
