package com.velvenia.classic;

/**
 * Кеш программы передач.
 */
public final class SchedCache {
	private SchedCache() {}

	/** Программа передач взята из кеша, а не с сервера. */
	static volatile boolean fromCache;

	private static final String PREF = "schedcache";
	/**
	 * 36 * 3600 * 1000 = 129,600,000 ms, that is 36 hours.
	 */
	private static final long KEEP_BACK = 36L * 3600L * 1000L;
}
