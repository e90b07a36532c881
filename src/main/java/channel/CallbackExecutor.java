/*
 * Runs each task on the main looper of the given context, where WebView and UI callbacks belong.
 */
package channel;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executor;

public final class CallbackExecutor implements Executor {
    public final Context context;

    public CallbackExecutor(Context context) {
        this.context = context;
    }

    @Override
    public void execute(Runnable task) {
        new Handler(context.getMainLooper()).post(task);
    }
}
