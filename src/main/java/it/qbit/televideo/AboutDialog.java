/*
 * Builds the about box from the package manager's record of this package: the app name as title,
 * and name, versionName and versionCode in parentheses as message, e.g. ending "1.0 (1)".
 */
package it.qbit.televideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** The app's name and version, as the package manager knows them. */
public class AboutDialog {

  public static Dialog create(Activity activity) throws PackageManager.NameNotFoundException {
    // Flag 0 asks for no extra fields; an unknown package name surfaces as the declared
    // NameNotFoundException.
    PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    return new AlertDialog.Builder(activity)
        .setIcon(R.drawable.icon)
        .setTitle(R.string.app_name)
        .setMessage(activity.getString(R.string.app_name) + " " + info.versionName + " (" + info.versionCode + ")")
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
