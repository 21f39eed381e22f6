package app.cursor;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A reusable pool whose entries are marked free instead of being removed. acquire and nextInUse each
 * keep their own circular cursor over the list.
 */
public class ObjectPool<T>
{
  public interface Factory<T> {
    T create();
  }

  public class PoolEntry
  {
    public boolean free;
    public T item;

    public PoolEntry(Object item) {
      this.item = (T)item;
    }

    public void recycle() {
      free = true;
      --inUse;
    }
  }

  public Factory<T> factory;

  public LinkedList<PoolEntry> nodes;
  public ListIterator<PoolEntry> acquireIterator;
  public ListIterator<PoolEntry> inUseIterator;

  public PoolEntry current;
  public int inUse;

  /**
   * Scans each node at most once from the last position, wrapping around; a new entry is created
   * only if none is free.
   */
  public PoolEntry acquire() {
    int count = nodes.size();

    for (int i = 0; i < count; i++)
    {
      if (!acquireIterator.hasNext())
      {
        acquireIterator = nodes.listIterator();
      }
      PoolEntry entry = acquireIterator.next();
      if (entry.free) {
        entry.free = false;
        ++inUse;
        return entry;
      }
    }

    PoolEntry created = new PoolEntry(factory.create());
    acquireIterator.add(created);
    // Adding to the list invalidates the other iterator, so the nextInUse cursor is rebuilt at its
    // last entry.
    inUseIterator = current == null ? nodes.listIterator(0) : nodes.listIterator(nodes.indexOf(current));

    created.free = false;
    ++inUse;
    return created;
  }

  /**
   * Returns the next entry still in use, or null with the cursor cleared if none is in use.
   */
  public PoolEntry nextInUse() {
    int count = nodes.size();

    for (int i = 0; i < count; i++) {
      if (!inUseIterator.hasNext()) {
        inUseIterator = nodes.listIterator();
      }
      PoolEntry entry = inUseIterator.next();
      current = entry;
      if (!entry.free) {
        return entry;
      }
    }

    current = null;
    return null;
  }

  public ListIterator<PoolEntry> iteratorFrom(PoolEntry entry) {
    return entry == null ? nodes.listIterator(0) : nodes.listIterator(nodes.indexOf(entry));
  }

  public ObjectPool(Factory<T> factory) {
    this.nodes = new LinkedList<>();
    this.factory = factory;
    acquireIterator = nodes.listIterator();
    inUseIterator = nodes.listIterator();
  }
}
