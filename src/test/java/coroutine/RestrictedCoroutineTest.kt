/*
 * Checks RestrictedCoroutine's context rule: a subclass gets EmptyCoroutineContext when its
 * completion is null or has an empty context. Building one fails with IllegalArgumentException
 * when the completion carries any element.
 */
package coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertSame
import org.junit.Test

class RestrictedCoroutineTest {
    private class Restricted(completion: Continuation<Any?>?) : RestrictedCoroutine(completion) {
        /**
         * resumeWith does nothing, since only the constructor and context are under test.
         */
        override fun resumeWith(result: Result<Any?>) {}
    }

    private fun completion(context: CoroutineContext) = Continuation<Any?>(context) {}

    @Test
    fun contextIsEmptyWithNoCompletionOrAnEmptyOne() {
        assertSame(EmptyCoroutineContext, Restricted(null).context)
        assertSame(EmptyCoroutineContext, Restricted(completion(EmptyCoroutineContext)).context)
    }

    @Test(expected = IllegalArgumentException::class)
    fun completionWithAnotherContextIsRefused() {
        // A fresh key gives an element no other context holds, so this completion's context is not
        // empty.
        val key = object : CoroutineContext.Key<CoroutineContext.Element> {}
        Restricted(completion(object : AbstractCoroutineContextElement(key) {}))
    }
}
