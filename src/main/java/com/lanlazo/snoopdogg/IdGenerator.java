package com.lanlazo.snoopdogg;

import java.util.concurrent.atomic.AtomicInteger;

// hands out request codes that are unique while the process lives
final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	static int next() {
		return lastId.incrementAndGet();
	}
}
