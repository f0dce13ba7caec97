/*
 * Sends the user to the download page in an external browser by listing exported activities that
 * can view it, skipping this app, keeping one per package and at most 16, then offering them in a
 * chooser. If none are found or the launch fails, a long toast shows the page address instead.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 把 HTTPS 下载页交给外部浏览器打开。
 */
final class NativeExternalDownload {
  static void open(Activity activity) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.service.example/download.html"))
          .addCategory(Intent.CATEGORY_BROWSABLE);
      // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which an
      // implicit start needs.
      List<ResolveInfo> candidates = activity.getPackageManager().queryIntentActivities(
          intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
      ArrayList<Intent> initial = new ArrayList<>();
      HashSet<String> seen = new HashSet<>();
      for (ResolveInfo candidate : candidates) {
        if (candidate.activityInfo == null || !candidate.activityInfo.exported
            || candidate.activityInfo.packageName.equals(activity.getPackageName())
            || !seen.add(candidate.activityInfo.packageName)) continue;
        initial.add(new Intent(intent).setComponent(new ComponentName(
            candidate.activityInfo.packageName, candidate.activityInfo.name)));
        if (initial.size() >= 16) break;
      }
      // ActivityNotFoundException is a RuntimeException, so having no browser leads to the toast
      // below.
      if (initial.isEmpty()) throw new ActivityNotFoundException();
      // 第一个目标作为选择器的主目标，其余作为初始目标；当前应用和未导出的 Activity 已被排除。
      Intent chooser = Intent.createChooser(initial.remove(0), "用浏览器打开官方下载页");
      if (!initial.isEmpty()) {
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Intent[0]));
      }
      activity.startActivity(chooser);
    } catch (RuntimeException ignored) {
      // Any RuntimeException, including a failed launch, ends here.
      Toast.makeText(activity,
          "请在浏览器打开 https://app.service.example/download.html。无需卸载当前应用。",
          Toast.LENGTH_LONG).show();
    }
  }
}
