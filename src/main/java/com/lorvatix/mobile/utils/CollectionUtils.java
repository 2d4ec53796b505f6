/*
 * Shuffles lists of Swapable items in place with SecureRandom, walking from the tail like
 * Fisher–Yates. Each exchange calls an item's swap method rather than moving list entries. A
 * predicate names items to leave alone: any step whose random pick or tail item matches it is
 * skipped, so those items are never swapped. The whitelist variants build that predicate from a
 * set and an Equalor, and the edge variants limit shuffling to a prefix, a suffix or both.
 */
package com.lorvatix.mobile.utils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class CollectionUtils {
	public static interface Equalor<T, S> {
		public boolean isEqual(T me, S other);
	}

	public static interface Predicate<T> {
		public boolean check(T item);
	}

	public static <T extends Swapable, S> void shuffleWithWhiteList(
			List<T> list, final Set<S> whiteList, final Equalor<T, S> e) {
		shuffleWithFilter(list, new Predicate<T>() {
			@Override
			public boolean check(T item) {
				for (S s : whiteList) {
					if (e.isEqual(item, s))
						return true;
				}
				return false;
			}
		});
	}

	public static <T extends Swapable> void shuffleWithFilter(List<T> list,
			final Predicate<T> shouldSkip) {
		Random random = new SecureRandom();
		for (int len = list.size(); len > 1; len--) {
			// pos can equal len-1, which swaps an item with itself. A skipped step still shrinks
			// len, so that tail position gets no second try.
			int pos = random.nextInt(len);
			if (shouldSkip.check(list.get(pos)))
				continue;
			if (shouldSkip.check(list.get(len - 1)))
				continue;
			list.get(len - 1).swap(list.get(pos));
		}
	}

	/**
	 * Shuffles indices [0, edge) and [edge, size) in two separate passes, so no item crosses edge.
	 * edge must lie between 0 and the list size.
	 */
	public static <T extends Swapable, S> void shuffleWithNumberAndLetter(
			List<T> list, final Set<S> whiteList, final Equalor<T, S> e, int edge) {
		shuffleWithEdge(list, edge, new Predicate<T>() {
			@Override
			public boolean check(T item) {
				for (S s : whiteList) {
					if (e.isEqual(item, s))
						return true;
				}
				return false;
			}
		});

		shuffleWithFilter(list, edge, new Predicate<T>() {
			@Override
			public boolean check(T item) {
				for (S s : whiteList) {
					if (e.isEqual(item, s))
						return true;
				}
				return false;
			}
		});
	}

	public static <T extends Swapable> void shuffleWithFilter(List<T> list,int edge,
			final Predicate<T> shouldSkip) {
		Random random = new SecureRandom();
		// e.g. size 12, edge 10: len starts at 2, pos = nextInt(2)+10 is 10 or 11, and the tail is
		// index 11. The loop then stops.
		for (int len = list.size()-edge; len > 1; len--) {
			int pos = random.nextInt(len)+edge;
			if (shouldSkip.check(list.get(pos)))
				continue;
			if (shouldSkip.check(list.get(len - 1+edge)))
				continue;
			list.get(len - 1+edge).swap(list.get(pos));
		}
	}

	public static <T extends Swapable,S> void shuffleWithEdge(List<T> list,int edge,Predicate<T> shouldSkip) {
		Random random = new SecureRandom();
		// Only indices below edge are touched, and an edge of 0 or 1 does nothing.
		for (int len = edge; len > 1; len--) {
			int pos = random.nextInt(len);
			if (shouldSkip.check(list.get(pos)))
				continue;
			if (shouldSkip.check(list.get(len - 1)))
				continue;
			list.get(len - 1).swap(list.get(pos));
		}
	}

	/**
	 * Same as the prefix pass of shuffleWithNumberAndLetter, with indexRange as the edge.
	 */
	public static <T extends Swapable, S> void shuffleWithIndex(List<T> list,
			final Set<S> whiteList, final Equalor<T, S> e, int indexRange) {
		shuffleWithEdge(list, indexRange, new Predicate<T>() {
			@Override
			public boolean check(T item) {
				for (S s : whiteList) {
					if (e.isEqual(item, s))
						return true;
				}
				return false;
			}
		});

	}
}
