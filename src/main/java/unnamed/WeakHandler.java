package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Holds its owner weakly, so queued messages do not keep it alive.
 */
public abstract class WeakHandler<T> extends Handler {

    private WeakReference<T> reference;

    public WeakHandler(T cls) {
        reference = new WeakReference<T>(cls);
    }

    /**
     * Returns null once the owner has been collected.
     */
    public T getReference() {
        return reference.get();
    }
}
