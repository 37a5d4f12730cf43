/*
 * Starts the update service's check action for every broadcast it receives, whatever the intent
 * carries.
 */
package ir.renneno.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context,final Intent intent)
    {
        UpdateService.Action.CHECK_FOR_UPDATE.start();
    }
}
