/*
 * A fixed-capacity FIFO over ArrayDeque that evicts from the front. It takes no locks, so callers
 * such as ConsoleLogBuffer synchronise around it.
 */
package io.bugtags.library.obfuscated;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the last capacity items; add drops the oldest once the queue is full.
 */
public class BoundedQueue<T> implements Iterable<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    public BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    public void add(T item) {
        // Example: with capacity 3 holding a, b and c, adding d removes a and leaves b, c and d.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    public void clear() {
        items.clear();
    }

    public int size() {
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
