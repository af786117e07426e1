/*
 * Small list helper; getLast throws on an empty list because it asks for index -1.
 */
package com.garrorel.pcradiq.utils;

import java.util.List;

public final class ListUtils {

	/**
	 * The last element; the list must not be empty.
	 */
	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}
}
