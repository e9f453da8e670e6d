// Stand-in for DataFixerUpper, written from the mod's calls: plain codecs that really encode and decode.
package com.mojang.serialization;

/** A value together with the ops that can read it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <U> U cast(DynamicOps<U> outOps) {
        return ops.convertTo(outOps, value);
    }

    public <A> DataResult<A> read(Decoder<? extends A> decoder) {
        return decoder.parse(ops, value).map(a -> (A) a);
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}
