package coroutine;

public abstract class CoroutineUtils {
    public static final Object resultOrNull(Object obj) {
        return null;
    }
}
