package com.bravemex.protobuf;

import java.util.List;

/**
 * The list types of generated messages. Each typed list returns a copy of its own type; the
 * {@code _CC} classes beside this one forward to that copy.
 */
public final class Internal {
    /**
     * Holds only types and is never instantiated.
     */
    private Internal() {}

    /**
     * Returns a mutable copy. capacity is the room asked for in that copy.
     */
    public interface ProtobufList<E> extends List<E> {
        ProtobufList<E> mutableCopyWithCapacity(int capacity);
    }

    /**
     * Each typed list narrows the return type, so copying a BooleanList yields a BooleanList
     * without a cast.
     */
    public interface BooleanList extends ProtobufList<Boolean> {
        @Override
        BooleanList mutableCopyWithCapacity(int capacity);
    }

    public interface DoubleList extends ProtobufList<Double> {
        @Override
        DoubleList mutableCopyWithCapacity(int capacity);
    }

    public interface FloatList extends ProtobufList<Float> {
        @Override
        FloatList mutableCopyWithCapacity(int capacity);
    }

    public interface IntList extends ProtobufList<Integer> {
        @Override
        IntList mutableCopyWithCapacity(int capacity);
    }

    public interface LongList extends ProtobufList<Long> {
        @Override
        LongList mutableCopyWithCapacity(int capacity);
    }
}
