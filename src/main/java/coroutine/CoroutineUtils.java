/*
 * Holds one static helper, resultOrNull, which returns null for any argument.
 */
package coroutine;

public abstract class CoroutineUtils {
    public static Object resultOrNull(Object obj) {
        return null;
    }
}
