/*
 * An ordered list kept in an ArrayList, whose clone copies the tree items it holds. clone builds a
 * new list of the caller's runtime class and fills it through cloneItem, which copies each known
 * tree type and recurses into nested CacheMaps.
 */
package SeldaLor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of tree items (expressions, names, clauses) that clones its items with it.
 */
public class CacheMap<T> implements Iterable<T>, Cloneable {
	private final ArrayList<T> items = new ArrayList<>();

	public CacheMap() {
	}

	public void add(T item) {
		items.add(item);
	}

	public void add(int index, T item) {
		items.add(index, item);
	}

	public void addAll(Iterable<? extends T> other) {
		for (T item : other) {
			items.add(item);
		}
	}

	public T get(int index) {
		return items.get(index);
	}

	public T set(int index, T item) {
		return items.set(index, item);
	}

	public T remove(int index) {
		return items.remove(index);
	}

	public boolean remove(Object item) {
		return items.remove(item);
	}

	public int size() {
		return items.size();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public void clear() {
		items.clear();
	}

	public int indexOf(Object item) {
		return items.indexOf(item);
	}

	/**
	 * Hands out the backing list itself, so changes through it change this map; toList returns a
	 * separate copy instead.
	 */
	public List<T> getItems() {
		return items;
	}

	public List<T> toList() {
		return new ArrayList<>(items);
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	/**
	 * A list of the same class holding clones of the tree items (expressions, elements and names);
	 * other items are shared.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		CacheMap<T> copy;
		try {
			// Keeps the subclass's type; if the class has no usable no-argument constructor, the
			// copy falls back to a plain CacheMap.
			copy = getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			copy = new CacheMap<>();
		}
		for (T item : items) {
			copy.items.add((T) cloneItem(item));
		}
		return copy;
	}

	static Object cloneItem(Object item) {
		if (item instanceof TranslatedExpression) {
			return ((TranslatedExpression) item).clone();
		}
		if (item instanceof BaseElement) {
			return ((BaseElement) item).clone();
		}
		if (item instanceof QualifiedName) {
			return ((QualifiedName) item).clone();
		}
		// Nested lists are cloned recursively, so their items are copied too.
		if (item instanceof CacheMap) {
			return ((CacheMap<?>) item).clone();
		}
		if (item instanceof SortItem) {
			return ((SortItem) item).clone();
		}
		// Items of any other type are shared by reference between the original and the copy.
		return item;
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
