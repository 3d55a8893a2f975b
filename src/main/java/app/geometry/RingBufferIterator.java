/*
 * Walks a RingBuffer's items using the element count fixed at construction, mapping each step to
 * an index counted back from head, modulo capacity.
 */
package app.geometry;

import java.util.Iterator;
import java.util.NoSuchElementException;

class RingBufferIterator implements Iterator<Object> {
    final RingBuffer buffer;
    private final boolean reverse;
    private final int count;
    private int position;

    /**
     * Create an iterator over a previously-filled buffer.
     */
    RingBufferIterator(RingBuffer ring, boolean reverse) {
        this.buffer = ring;
        this.count = buffer.size;
        this.position = 0;
        this.reverse = reverse;
    }

    public boolean hasNext() {
        return position < count;
    }

    @SuppressWarnings("unchecked")
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        // Forward uses offsets from count down to 1, and reverse uses 1 up to count. For example,
        // capacity 4, head 1, count 3 read forward gives indices 2, 3, 0.
        int relativeIndex = reverse ? position + 1 : count - position;
        position++;
        int actualIndex = (buffer.head - relativeIndex + buffer.capacity) % buffer.capacity;
        return buffer.items.get(actualIndex);
    }
}
