package com.elnoza.tools;

/**
 * A helper class that creates a pointer (or an iterator) implementation for any objects getting an
 * child-element from the parent-element. The {@link Pointer} class implements the template method
 * design pattern by deferring the part that change to sub-classes. The basic pattern is that you
 * implement your own definition of {@link Pointer#get(long)}
 * 
 * @param <T>
 *            type for the data to operate on
 */
public abstract class Pointer<T> {

    /**
     * The index starts at 0, so get() returns element 0 and the first forward() returns element 1.
     * The index is unbounded: backward() from 0 asks for -1. get(long) decides what out-of-range
     * indices return.
     */
    private long index = 0L;

    protected abstract T get(long absoluteIndex);

    /**
     * Get item <b>ahead</b> of the current item.
     * 
     * @return element <b>after</b> the current item.
     */
    public T peekForward() {
        // Peeking never moves the index.
        return get(index + 1);
    }

    /**
     * Move forward
     * 
     * @return next element <b>relative</b> to the current index.
     */
    public T forward() {
        ++index;
        return get(index);
    }

    /**
     * Move backward
     * 
     * @return previous element <b>relative</b> to the current index.
     */
    public T backward() {
        --index;
        return get(index);
    }

    /**
     * Peek behind.
     * 
     * @return previous item of the current position
     */
    public T peekBackward() {
        return get(index - 1);
    }

    /**
     * Gets the element the pointer is currently on
     * 
     * @return the element at the current position
     */
    public T get() {
        return get(index);
    }
}
