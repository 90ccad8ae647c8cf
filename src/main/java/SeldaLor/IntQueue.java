/*
 * A bounded FIFO of ints in a plain array with room for 128 by default; add and removeHead report
 * success as 0 and refusal as 1 instead of throwing. Items are appended at count and removed from
 * index 0 by shifting the rest left.
 */
package SeldaLor;

import java.util.Arrays;

class IntQueue {


    private int capacity = 128;
    private int[] items = null;
    private int count = 0;
    private int marker = 0;
    public EventSink listener;


    ///////////////////////////////////////////////////
    // construction
    ///////////////////////////////////////////////////
    IntQueue() {
        items = new int[capacity];
    }


    ///////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////
    public int add(int data) {
        // When full, the value is dropped and 1 returned.
        if (count < capacity) {
            items[count] = data;
            count++;
            return 0;
        } else {
            return 1;
        }
    }


    public int removeHead(int data) {
        // Removes only when the head equals data; with [4, 7], removeHead(7) returns 1 and leaves
        // the queue unchanged.
        if ((count > 0) && (items[0] == data)) {
            for (int i = 1; i < count; i++) {
                items[i - 1] = items[i];
            }
            count--;
            return 0;
        } else {
            return 1;
        }
    }


    /////////////////////////////////////////////////
    // package methods
    /////////////////////////////////////////////////
    int peek() {
        // -1 means the queue is empty.
        return count > 0 ? items[0] : -1;
    }


    boolean isFull() {
        return count == capacity;
    }


    int size() {
        return count;
    }


    int getMarker() {
        return marker;
    }


    int setMarker(int mark) {
        marker = mark;
        return 0;
    }


    int setCapacity(int size) {
        capacity = size;
        //keep storage large enough for the new capacity
        if (size > items.length) {
            items = Arrays.copyOf(items, size);
        }
        return 0;
    }
}
