/*
 * Stand-in for the larger server's commons module: the success or the failure of an operation.
 */
package com.dravanix.domain.commons.model;

public sealed interface Result<S, F> {

    record Success<S, F>(S value) implements Result<S, F> {
    }

    record Failure<S, F>(F error) implements Result<S, F> {
    }

    static <S, F> Result<S, F> success(S value) {
        return new Success<>(value);
    }

    static <S, F> Result<S, F> failure(F error) {
        return new Failure<>(error);
    }

    static boolean hasFailed(Result<?, ?> result) {
        return result instanceof Failure;
    }

    /** @throws ClassCastException when the result succeeded */
    static <F> F getFailure(Result<?, F> result) {
        return ((Failure<?, F>) result).error();
    }

    /** @throws ClassCastException when the result failed */
    static <S> S getSuccess(Result<S, ?> result) {
        return ((Success<S, ?>) result).value();
    }
}
