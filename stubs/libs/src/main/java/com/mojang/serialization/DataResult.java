// Stand-in for DataFixerUpper, written from the mod's calls: plain codecs that really encode and decode.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value or an error message (with an optional partial value). */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R result) {
        // Plain successes get a stable lifecycle in this stub, whereas DataFixerUpper's success(R)
        // marks them experimental, so lifecycles combined through flatMap, apply2 or addLifecycle
        // can come out stable here where the library would report experimental.
        return new Success<>(result, Lifecycle.stable());
    }

    static <R> DataResult<R> success(R result, Lifecycle lifecycle) {
        return new Success<>(result, lifecycle);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        // Errors made without a lifecycle also start stable in this stub, whereas DataFixerUpper's
        // error factories default to experimental. The same holds for the partial-value form
        // below.
        return new Error<>(message, Optional.empty(), Lifecycle.stable());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new Error<>(message, Optional.ofNullable(partialResult), Lifecycle.stable());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partialResult, Lifecycle lifecycle) {
        return new Error<>(message, Optional.ofNullable(partialResult), lifecycle);
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Lifecycle lifecycle();

    boolean isSuccess();

    default boolean isError() {
        return !isSuccess();
    }

    /** The value, or the partial value of an error. */
    Optional<R> partialResult();

    default boolean hasResultOrPartial() {
        return partialResult().isPresent();
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return partialResult();
    }

    default Optional<R> resultOrPartial() {
        return partialResult();
    }

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    DataResult<R> setPartial(Supplier<R> partial);

    default DataResult<R> setPartial(R partial) {
        return setPartial(() -> partial);
    }

    DataResult<R> promotePartial(Consumer<String> onError);

    DataResult<R> setLifecycle(Lifecycle lifecycle);

    default DataResult<R> addLifecycle(Lifecycle lifecycle) {
        return setLifecycle(lifecycle().add(lifecycle));
    }

    default <T> T mapOrElse(Function<? super R, ? extends T> onSuccess, Function<? super Error<R>, ? extends T> onError) {
        return switch (this) {
            case Success<R> s -> onSuccess.apply(s.value());
            case Error<R> e -> onError.apply(e);
        };
    }

    default DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (this instanceof Success<R> s) consumer.accept(s.value());
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (this instanceof Error<R> e) consumer.accept(e);
        return this;
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        return switch (this) {
            case Success<R> s -> s.value();
            case Error<R> e -> throw exception.apply(e.message());
        };
    }

    default R getPartialOrThrow() {
        return getPartialOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        Optional<R> value = partialResult();
        if (value.isPresent()) return value.get();
        throw exception.apply(error().map(Error::message).orElse("No value"));
    }

    /** Combines two results; errors are joined with "; ". */
    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        if (this instanceof Success<R> a && second instanceof Success<R2> b) {
            return new Success<>(function.apply(a.value(), b.value()), a.lifecycle().add(b.lifecycle()));
        }
        Optional<R> pa = partialResult();
        Optional<R2> pb = second.partialResult();
        Supplier<String> message = () -> {
            String ma = error().map(Error::message).orElse(null);
            String mb = second.error().map(Error::message).orElse(null);
            return ma == null ? mb : mb == null ? ma : ma + "; " + mb;
        };
        S partial = pa.isPresent() && pb.isPresent() ? function.apply(pa.get(), pb.get()) : null;
        return new Error<>(message, Optional.ofNullable(partial), lifecycle().add(second.lifecycle()));
    }

    record Success<R>(R value, Lifecycle lifecycle) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public Optional<R> partialResult() {
            return Optional.ofNullable(value);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value), lifecycle);
        }

        @Override
        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
            return function.apply(value).addLifecycle(lifecycle);
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return this;
        }

        @Override
        public DataResult<R> setPartial(Supplier<R> partial) {
            return this;
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            return this;
        }

        @Override
        public DataResult<R> setLifecycle(Lifecycle lifecycle) {
            return new Success<>(value, lifecycle);
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue, Lifecycle lifecycle) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public Optional<R> partialResult() {
            return partialValue;
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function), lifecycle);
        }

        @Override
        public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty(), lifecycle);
            DataResult<R2> next = function.apply(partialValue.get());
            Supplier<String> message = next instanceof Error<R2> e
                    ? () -> messageSupplier.get() + "; " + e.message() : messageSupplier;
            return new Error<>(message, next.partialResult(), lifecycle.add(next.lifecycle()));
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(messageSupplier.get()), partialValue, lifecycle);
        }

        @Override
        public DataResult<R> setPartial(Supplier<R> partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial.get()), lifecycle);
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(v -> new Success<>(v, lifecycle)).orElse(this);
        }

        @Override
        public DataResult<R> setLifecycle(Lifecycle lifecycle) {
            return new Error<>(messageSupplier, partialValue, lifecycle);
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(v -> ": " + v).orElse("") + "]";
        }
    }
}
