/*
 * Restarts or closes the app by starting the package's launcher activity in a fresh task, then
 * ending the current process. Both restart variants find that activity through launchComponent.
 * The two-argument variant also passes a restart count and an elapsed-realtime timestamp as
 * RestartBudget extras, and returns false when no launcher exists.
 */
package ltd.huntinginfo.feng.crm;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

final class AppRestart {

  private AppRestart() {
  }

  static void restart(final AppCompatActivity activity) {
    final ComponentName launchComponent = launchComponent(activity);
    if (launchComponent == null) {
      // Without a launcher intent the activity is only recreated inside the current process.
      activity.recreate();
      return;
    }

    activity.startActivity(Intent.makeRestartActivityTask(launchComponent));
    activity.finish();
    // exit(0) kills this process, so the restarted task comes up in a new one.
    Runtime.getRuntime().exit(0);
  }

  static boolean restart(final AppCompatActivity activity, final int restartCount) {
    final ComponentName launchComponent = launchComponent(activity);
    if (launchComponent == null) {
      return false;
    }

    activity.startActivity(
      Intent.makeRestartActivityTask(launchComponent)
        .putExtra(RestartBudget.EXTRA_RESTARTS, restartCount)
        .putExtra(RestartBudget.EXTRA_RESTARTED_AT, SystemClock.elapsedRealtime())
    );
    activity.finish();
    Runtime.getRuntime().exit(0);
    return true;
  }

  static void exit(final AppCompatActivity activity) {
    activity.finishAndRemoveTask();
    Runtime.getRuntime().exit(0);
  }

  /**
   * Returns null when the package has no launcher entry.
   */
  private static ComponentName launchComponent(final AppCompatActivity activity) {
    final Intent intent = activity
      .getPackageManager()
      .getLaunchIntentForPackage(activity.getPackageName());
    return intent == null ? null : intent.getComponent();
  }
}
