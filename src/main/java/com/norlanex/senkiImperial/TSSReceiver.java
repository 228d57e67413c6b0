/*
 * Turns a broadcast carrying TITLE and MSG extras into an AlertActivity launch, but only when the
 * stored dialog-alert option is enabled.
 */
package com.norlanex.senkiImperial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class TSSReceiver extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    Bundle extras = intent.getExtras();
    if ((extras != null) && (Utilities.GetDialogAlertOption(context)))
    {
      String title = extras.getString("TITLE");
      String msg = extras.getString("MSG");
      Intent alertIntent = new Intent(context, AlertActivity.class);
      // A receiver context has no activity task, so starting an activity from it needs NEW_TASK.
      alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      alertIntent.putExtra("TITLE", title);
      alertIntent.putExtra("MSG", msg);
      context.startActivity(alertIntent);
    }
  }
}
