/*
 * On start, hands back any result the current load task already holds, then forces a fresh load
 * when there is no result or the content has changed.
 */
package android.support.v4.content;

import android.content.Context;

public abstract class EntityLoader<D> extends AsyncTaskLoader<D> {

    public EntityLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        boolean needForceLoad = mTask == null || mTask.result == null;
        if (!needForceLoad) {
            deliverResult(mTask.result);
        }
        if (takeContentChanged() || needForceLoad) {
            forceLoad();
        }
    }

}
