package monitor.misc;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates a list without letting the caller remove from it.
 */
public class ImmutableListIterator<T> implements Iterator<T>
{
	private final Iterator<T> it;

	public ImmutableListIterator(List<T> list) { it = list.iterator(); }

	@Override
	public boolean hasNext() { return it.hasNext(); }

	@Override
	public T next() { return it.next(); }
}
