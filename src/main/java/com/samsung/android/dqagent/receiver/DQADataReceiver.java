/*
 * Forwards each received broadcast to a service. The emergency action goes to DQAEMDataService and
 * every other action goes to DQADataService; the service intent keeps the action and gets a copy
 * of all the extras.
 */
package com.samsung.android.dqagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.dqagent.util.LogUtil;

public class DQADataReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      String intentAction = intent.getAction();
      LogUtil.info("DQADataReceiver", "received Intent : " + intentAction);
      Intent serviceIntent;
      if ("com.samsung.android.dqagent.ACTION_DQA_EM_DATA".equals(intentAction)) {
        serviceIntent = new Intent(intentAction, null, context, DQAEMDataService.class);
      } else {
        serviceIntent = new Intent(intentAction, null, context, DQADataService.class);
      }
      serviceIntent.putExtras(intent);
      context.startService(serviceIntent);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }
}
