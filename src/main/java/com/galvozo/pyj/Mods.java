/*
 * Keeps a flat list of Mod overloads and finds them by name, by argument count or by exact range.
 * A count lookup keeps the overloads whose min..max range covers the count, sorted by min. Add
 * replaces a matching entry, while addAll appends without any check.
 */
package com.galvozo.pyj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Mods {
	private List<Mod> mods = new ArrayList<Mod>();

	public Mods() {
	}

	public int size() {
		return mods.size();
	}

	public boolean isEmpty() {
		return mods.isEmpty();
	}

	public boolean contains(String key) {
		for (Mod m : mods)
			if (m.getName().equals(key)) return true;
		return false;
	}

	public List<Mod> get(String key) {
		List<Mod> l = new ArrayList<>();
		for (Mod m : mods)
			if (m.getName().equals(key)) l.add(m);
		return l;
	}

	public List<Mod> get(String name, int size) {
		// get(name) builds a fresh list, so sorting it leaves the stored order alone. For f[0..1]
		// and f[1..3], a size of 1 returns both, with min 0 first.
		List<Mod> mods = get(name), l = new ArrayList<>();
		Collections.sort(mods, new Comparator<Mod>() {
			@Override
			public int compare(Mod o1, Mod o2) {
				return Integer.compare(o1.getMin(), o2.getMin());
			}
		});
		for (Mod m : mods) {
			if (m.getMin() <= size && size <= m.getMax()) {
				l.add(m);
			}
		}
		return l;
	}

	public Mod get(String key, int min, int max) {
		// Only an exact min and max match counts, and null is returned when no overload has that
		// range.
		for (Mod m : get(key))
			if (m.getMin() == min && m.getMax() == max)
				return m;
		return null;
	}

	/**
	 * Replaces a mod only when name, min and max all match; other ranges of the same name stay,
	 * and so do Java overloads of the same range (JMod and JCMod tell their members apart).
	 */
	public boolean add(Mod item) {
		mods.removeIf(m -> m.getMin() == item.getMin() && m.getMax() == item.getMax() && m.equals(item));
		return mods.add(item);
	}

	public void addAll(Collection<Mod> objs) {
		// No replacement is done here, so the same name and range can appear twice after addAll.
		mods.addAll(objs);
	}

	public boolean removeAll(String key) {
		return mods.removeAll(get(key));
	}

	public boolean remove(String key, int size) {
		// Every overload whose range covers size is removed, not only the first one.
		return mods.removeAll(get(key, size));
	}

	public void clear() {
		mods.clear();
	}

	public Collection<Mod> mods() {
		// Returns the backing list itself, so changes made through it change this Mods.
		return mods;
	}

	@Override
	public Mods clone() {
		// The new list holds the same Mod objects.
		Mods objs = new Mods();
		objs.addAll(mods);
		return objs;
	}
}
