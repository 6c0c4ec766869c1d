package com.lanlazo.snoopdogg;

final class ObjectUtil {

	private ObjectUtil() {
	}

	// null-safe equality: two nulls are equal
	static boolean equal(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
