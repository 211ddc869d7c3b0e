package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * One pending load for a target. The target is held weakly so a dropped target can be collected
 * while the load is still running.
 */
abstract class Action<T> {

    /**
     * Carries its action so that, once the referent is cleared and enqueued on the loader's
     * referenceQueue, the action can be recovered from the reference.
     */
    static class RequestWeakReference<M> extends WeakReference<M> {
        final Action action;

        public RequestWeakReference(Action action, M referent, ReferenceQueue<? super M> q) {
            super(referent, q);
            this.action = action;
        }
    }

    final ImageLoader2 picasso;
    final Request request;
    final WeakReference<T> target;
    final int memoryPolicy;
    final int networkPolicy;
    final int errorResId;
    final Drawable errorDrawable;
    final boolean noFade;
    final String tag;
    final Object token;

    boolean cancelled;
    boolean complete;

    Action(final ImageLoader2 picasso, T target, Request request, int memoryPolicy, int networkPolicy, int errorResId, Drawable errorDrawable, String tag, Object token, boolean noFade) {
        this.picasso = picasso;
        this.request = request;
        // A null target stays null instead of being wrapped, so getTarget returns null for loads
        // that have no target.
        this.target = target == null ? null
                : new RequestWeakReference<T>(this, target, picasso.referenceQueue);
        this.memoryPolicy = memoryPolicy;
        this.networkPolicy = networkPolicy;
        this.noFade =  noFade ;
        this.errorResId = errorResId;
        this.errorDrawable = errorDrawable;
        this.tag = tag;
        // Without a caller token the action itself is the token, so the token is never null.
        this.token = token == null ? this : token;

    }

    abstract void complete(Bitmap result, ImageLoader2.LoadedFrom from);

    abstract void error();

    void cancel() {
        cancelled = true;
    }

    Request getRequest() {
        return this.request;
    }

    T getTarget() {
        return target == null ? null : target.get();
    }

    String getTag() {
        return tag;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isComplete() {
        return complete;
    }

    int getMemoryPolicy() {
        return memoryPolicy;
    }

    int getNetworkPolicy() {
        return networkPolicy;
    }

    ImageLoader2 getPicasso() {
        return picasso;
    }

    ImageLoader2.Priority getPriority() {
        return request.priority;
    }

    Object getToken() {
        return token;
    }
}
