/*
 * Keeps the completion continuation given at construction; concrete subclasses must still supply
 * context and resumeWith for Continuation.
 */
package coroutine;

import kotlin.coroutines.Continuation;

public abstract class BaseContinuation implements Continuation<Object> {
    private final Continuation completion;

    public BaseContinuation(Continuation completion) {
        this.completion = completion;
    }
}
