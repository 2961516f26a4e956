/*
 * Gives each of the five typed list interfaces a plain implementation backed by ArrayList, fills
 * each with one value, and passes it with a capacity of 10 to the matching bridge. Each printed
 * line shows the simple class name and contents of what the bridge returned, so it reveals whether
 * the caller's own list type came back.
 */
package com.bravemex.protobuf;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** A caller's own typed lists handed to each bridge: mvn -q test -Dtest=ProtobufListExample */
public class ProtobufListExample {
    static class Booleans extends ArrayList<Boolean> implements Internal.BooleanList {
        /**
         * Returns a new list of the same subclass rather than a plain ArrayList, as the narrowed
         * return type of the interface requires.
         */
        public Booleans mutableCopyWithCapacity(int capacity) { return copy(new Booleans(), this, capacity); }
    }

    static class Doubles extends ArrayList<Double> implements Internal.DoubleList {
        public Doubles mutableCopyWithCapacity(int capacity) { return copy(new Doubles(), this, capacity); }
    }

    static class Floats extends ArrayList<Float> implements Internal.FloatList {
        public Floats mutableCopyWithCapacity(int capacity) { return copy(new Floats(), this, capacity); }
    }

    static class Ints extends ArrayList<Integer> implements Internal.IntList {
        public Ints mutableCopyWithCapacity(int capacity) { return copy(new Ints(), this, capacity); }
    }

    static class Longs extends ArrayList<Long> implements Internal.LongList {
        public Longs mutableCopyWithCapacity(int capacity) { return copy(new Longs(), this, capacity); }
    }

    /**
     * Capacity only reserves space: a one-element source copied with capacity 10 yields a list of
     * size 1, and a capacity below the source size still copies every element because addAll grows
     * the list.
     */
    static <E, L extends ArrayList<E>> L copy(L copy, List<E> from, int capacity) {
        copy.ensureCapacity(capacity);
        copy.addAll(from);
        return copy;
    }

    static void print(String bridge, Object copy) {
        System.out.println(bridge + " -> " + copy.getClass().getSimpleName() + " " + copy);
    }

    @Test
    public void run() {
        Booleans booleans = new Booleans();
        booleans.add(true);
        Doubles doubles = new Doubles();
        doubles.add(2.5);
        Floats floats = new Floats();
        floats.add(1.5f);
        Ints ints = new Ints();
        ints.add(42);
        Longs longs = new Longs();
        longs.add(7L);
        print("BooleanList", Internal$BooleanList$_CC.$default$mutableCopyWithCapacity(booleans, 10));
        print("DoubleList", Internal$DoubleList$_CC.$default$mutableCopyWithCapacity(doubles, 10));
        print("FloatList", Internal$FloatList$_CC.$default$mutableCopyWithCapacity(floats, 10));
        print("IntList", Internal$IntList$_CC.$default$mutableCopyWithCapacity(ints, 10));
        print("LongList", Internal$LongList$_CC.$default$mutableCopyWithCapacity(longs, 10));
    }
}
