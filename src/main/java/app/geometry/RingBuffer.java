/*
 * A fixed-size ring of object slots in which add overwrites the oldest entry once all capacity
 * slots are filled. head is the next slot to write. size grows to capacity and then stays there.
 * Iterators receive this buffer and read its fields directly.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class RingBuffer {
    final ArrayList items; // fixed number of slots, overwritten in ring order
    final int capacity;
    int head = 0;
    int size = 0;

    public RingBuffer(int capacity) {
        if (capacity <= 0)
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        this.items = new ArrayList(capacity);
        // The list is filled with nulls so that set(head, ...) has a valid index; ArrayList.set
        // throws for an index at or beyond the list's size.
        for (int i = 0; i < capacity; i++) items.add(null);
        this.capacity = capacity;
    }

    public void add(Object o) {
        items.set(head, o);
        head = (head + 1) % capacity;
        if (size < capacity) size++;
    }

    public Iterator iterator() {
        return new RingBufferIterator(this, false);
    }

    public Iterator reverseIterator() {
        return new RingBufferIterator(this, true);
    }

    public Stream stream() {
        // The stream walks the reverse iterator and reports size as its exact element count.
        return StreamSupport.stream(Spliterators.spliterator(reverseIterator(), size, Spliterator.SIZED), false);
    }
}
