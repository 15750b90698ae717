/*
 * Buffers characters from a Reader in a fixed-size ring so a parser can look ahead and back up.
 * start marks the oldest unflushed slot, and head counts characters read past it. read and top
 * work relative to start, skipTo moves head back, and flush refills the slots already read and
 * moves start past them. A -1 from the Reader is stored like any other value and marks the end for
 * isEmpty.
 */
package br.jus.trt8.pjecalcsa.ora4h2.parse;

import java.io.IOException;
import java.io.Reader;

public class Tape {

    private Reader in;

    private int size;
    private int start;

    private int[] vector;
    private int head;
    /**
     * When set, the first stringRead call returns an empty string.
     */
    private boolean firstReading;

    public Tape(Reader in, int size, boolean ignoreFirstReading) throws IOException {
        this.in = in;
        this.vector = new int[size];
        this.size = size;
        this.head = size;
        this.start = 0;
        // head equals size here, so every slot is filled before any read, and start and head both
        // end at 0.
        flush(false);
        this.firstReading = ignoreFirstReading;
    }

    /**
     * E.g. with size 4 holding abcd and two reads done (head 2), e and f overwrite slots 0 and 1
     * and start moves to slot 2, so reading resumes at c. withTop also drops the current top
     * character before refilling.
     */
    public void flush(boolean withTop) throws IOException {
        for (int i = 0; i < head; i++) {
            int c = in.read();

            // skip the byte values of a UTF-8 byte order mark
            while (c == 239 || c == 187 || c == 191) {
                c = in.read();
            }
            vector[index(i)] = c;
        }
        start = index(head) % size;
        head = 0;

        if (withTop) {
            read();
            flush(false);
        }
    }

    private int index(int position) {
        return (start + position) % size;
    }

    public int read() {
        // Wrapping head means that more than size reads between flushes return old slots again, so
        // lookahead is limited to size characters.
        head %= size;
        return vector[index(head++)];
    }

    public int top() {
        head %= size;
        return vector[index(head)];
    }

    public void skipTo(int position) {
        head = position;
    }

    public boolean isEmpty() {
        return top() == -1;
    }

    /**
     * Returns the characters read since the last flush, or the top character alone when none have
     * been read.
     */
    public String stringRead() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < head; i++) {
            buffer.append((char) vector[index(i)]);
        }
        if (head == 0) {
            buffer.append((char) top());
        }
        if (firstReading) {
            firstReading = false;
            return "";
        } else {
            return buffer.toString();
        }
    }

    public void show() {
        System.out.print("[");
        for (int i = 0; i < size; i++) {
            char c = (char) vector[i];
            if (c == '\n' || c == '\r') {
                c = ' ';
            }
            if (i == index(head)) {
                System.out.print("(" + c + "),");
            } else {
                System.out.print(c + ",");
            }
        }
        System.out.println("]");
    }
}
