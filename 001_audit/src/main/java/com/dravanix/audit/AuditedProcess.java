/*
 * Attributes audit work to a named process by binding the name in a ScopedValue for as long as a
 * Runnable or Supplier runs, so code deeper in the call reads it through current() without passing
 * it along.
 */
package com.dravanix.audit;

import java.util.function.Supplier;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Binds a named process for the duration of a unit of work, so that audit
 * events recorded within it can be attributed to that process.
 *
 * <p>Bindings are scoped and nestable; {@link #current()} returns the
 * innermost bound name, or {@code null} outside any binding.
 */
@NullMarked
public final class AuditedProcess {

    /**
     * One key shared by all threads; each binding is visible only inside its own run or call, and
     * ends when that work returns or throws.
     */
    private static final ScopedValue<String> CURRENT = ScopedValue.newInstance();

    private AuditedProcess() {
    }

    public static void run(String process, Runnable work) {
        ScopedValue.where(CURRENT, process).run(work);
    }

    public static <T> T call(String process, Supplier<T> work) {
        // work::get adapts the Supplier to the operation type that ScopedValue.call expects.
        return ScopedValue.where(CURRENT, process).call(work::get);
    }

    @Nullable
    public static String current() {
        // The isBound check avoids the NoSuchElementException that get() throws when no binding is
        // active.
        return CURRENT.isBound() ? CURRENT.get() : null;
    }
}
