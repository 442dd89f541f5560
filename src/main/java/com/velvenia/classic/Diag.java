/*
 * Sets Sched.failed on any reported throwable and on a null or empty list.
 */
package com.velvenia.classic;

import java.util.List;

final class Diag {
	private Diag() {
	}
	static void fail(Throwable t) {
		Sched.failed = true;
	}
	static void count(List items) {
		if (items == null || items.isEmpty())
			Sched.failed = true;
	}
}
