/*
 * Finishes the activity given at construction whenever any broadcast arrives. The stored context
 * must be an Activity, and the context and intent passed to onReceive are ignored.
 */
package app.listener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FinishActivityReceiver extends BroadcastReceiver {
    public Context context;

    public FinishActivityReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((Activity) this.context).finish();
    }
}
