/*
 * Shows a full-screen portrait alert with a title and message taken from the launching intent,
 * able to appear over the lock screen and wake the display. Views are found by resource name at
 * runtime through Utilities.getRId rather than a generated R class. One button opens the app's own
 * launcher activity; the other closes the alert and broadcasts a package-scoped close action.
 */
package com.norlanex.senkiImperial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AlertActivity extends Activity
{
  private TextView tvTitle;
  private TextView tvMessage;
  private Button btnOpen;
  private Button btnClose;
  private String packageName;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must precede adding content, so it stays before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
    // Passing the same value as flags and mask sets exactly these three bits, so the alert can
    // show above the keyguard, turn the display on and dismiss a non-secure keyguard.
    getWindow().setFlags(flags, flags);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(Utilities.getRId(this, "layout", "alert"));

    this.packageName = getPackageName();
    Bundle extras = getIntent().getExtras();
    String title = "";
    String msg = "";
    // Screen state is read once here and decides the button layout below; it is not re-checked
    // later.
    boolean isScreenOn = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn();
    if (extras != null)
    {
      // With no extras both texts stay empty strings; a present bundle lacking a key yields null
      // from getString.
      title = extras.getString("TITLE");
      msg = extras.getString("MSG");
    }
    this.tvTitle = findViewById(Utilities.getRId(this, "id", "tvTitle"));
    this.tvTitle.setText(title);
    this.tvMessage = findViewById(Utilities.getRId(this, "id", "tvMessage"));
    this.tvMessage.setText(msg);

    this.btnOpen = findViewById(Utilities.getRId(this, "id", "btnOpen"));
    this.btnOpen.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // Launch intent for this same package, so the user lands on the app's main entry before
        // the alert finishes itself.
        Intent launchIntent = AlertActivity.this.getPackageManager().getLaunchIntentForPackage(AlertActivity.this.packageName);
        AlertActivity.this.startActivity(launchIntent);
        AlertActivity.this.finish();
      }
    });
    this.btnClose = findViewById(Utilities.getRId(this, "id", "btnClose"));
    this.btnClose.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // The action is built from the package name, e.g. com.norlanex.senkiImperial.CLOSE_ALL. Any
        // receiver must match that exact string.
        AlertActivity.this.finish();
        Intent closeIntent = new Intent();
        closeIntent.setAction(AlertActivity.this.packageName + ".CLOSE_ALL");
        AlertActivity.this.sendBroadcast(closeIntent);
      }
    });
    // With the screen off, btnOpen is hidden and btnClose is centred with no left margin.
    if (!isScreenOn)
    {
      this.btnOpen.setVisibility(View.GONE);
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.btnClose.getLayoutParams();
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      layoutParams.leftMargin = 0;
      this.btnClose.setLayoutParams(layoutParams);
    }
  }
}
