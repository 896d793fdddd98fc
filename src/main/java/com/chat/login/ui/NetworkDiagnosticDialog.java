/*
 * Builds a scrollable, selectable text report of app, device and network state, then appends the
 * result of an asynchronous line check run by the network pool. The show method creates the dialog
 * first and attaches its button handlers in the show listener. Each refresh rebuilds the static
 * header through status and shows the diagnose result beneath it. The re-check button stays
 * disabled until the result arrives or the pool declines to start a new round.
 */
package com.chat.login.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.chat.base.config.NetworkDiagnosticPolicy;
import com.chat.base.config.WKNetworkPool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class NetworkDiagnosticDialog {
    private NetworkDiagnosticDialog() {
    }

    static void show(Activity activity) {
        TextView report = new TextView(activity);
        // Converts 20dp to pixels. For example, a density of 2.0 gives 40px on the sides and
        // bottom and 20px on top.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        report.setPadding(padding, padding / 2, padding, padding);
        report.setTextSize(14);
        report.setTextIsSelectable(true);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(report);
        // The buttons get null listeners here so that they exist. Their handlers are replaced once
        // the dialog is shown, so pressing a button does not dismiss the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("线路检测")
                .setView(scrollView)
                .setPositiveButton("重新检测", null)
                .setNeutralButton("复制报告", null)
                .setNegativeButton("联网设置", null)
                .create();
        // The dialog's buttons can only be fetched once it is shown, so all wiring happens inside
        // this listener.
        dialog.setOnShowListener(ignored -> {
            Runnable refresh = () -> {
                // The header is captured once per refresh, so the result text replaces the waiting
                // message instead of appending to an earlier report.
                String base = status(activity);
                report.setText(base + "\n正在检测各条线路，请等待约 35 秒…");
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setEnabled(false);
                // When diagnose returns false, the callback is not awaited; the branch below
                // re-enables the button straight away.
                boolean started = WKNetworkPool.get().diagnose(lines -> {
                    // The result may arrive after the activity finishes or the dialog closes.
                    // Views are updated only while both are still live.
                    if (!activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing()) {
                        report.setText(base + "\n" + lines);
                        positive.setEnabled(true);
                    }
                });
                if (!started) {
                    report.setText(base + "\n上一轮检测仍在进行，请稍后重新检测。");
                    positive.setEnabled(true);
                }
            };
            // Re-running refresh keeps the dialog open and starts a new round.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> refresh.run());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(clicked -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // Copies whatever is currently shown, including the waiting text if the check
                    // has not yet finished.
                    clipboard.setPrimaryClip(ClipData.newPlainText("融言线路检测", report.getText()));
                }
                Toast.makeText(activity, "诊断报告已复制", Toast.LENGTH_SHORT).show();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(clicked -> {
                try {
                    // Opens this app's system details page. A missing handler throws a
                    // RuntimeException, which leads to the manual-instructions toast.
                    activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (RuntimeException notFound) {
                    Toast.makeText(activity, "请在系统设置中搜索应用联网，检查融言", Toast.LENGTH_LONG).show();
                }
            });
            refresh.run();
        });
        dialog.show();
    }

    private static String status(Activity activity) {
        StringBuilder text = new StringBuilder("融言网络诊断\n");
        // Locale.ROOT keeps the digits and layout the same whatever the user's locale is. Z adds
        // the zone offset, for example +0800.
        text.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date())).append('\n');
        // If the package lookup fails, the version line is left out and the rest of the report is
        // still built.
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            text.append("版本：").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        text.append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" / Android ").append(Build.VERSION.RELEASE).append('\n');
        // This only shows that INTERNET is granted to the app. The report text notes that this
        // does not confirm any per-app network switch is on.
        boolean declared = activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
        text.append("应用声明联网权限：").append(declared ? "有（不代表厂商联网开关已开启）" : "缺失").append('\n');
        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            // A null manager or no active network gives null capabilities, which is reported as no
            // network.
            NetworkCapabilities capabilities = manager == null ? null
                    : manager.getNetworkCapabilities(manager.getActiveNetwork());
            // Wi-Fi is checked before cellular, so a network with both transports is reported as
            // Wi-Fi.
            text.append("网络：").append(capabilities == null ? "无" : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    ? "Wi-Fi" : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    ? "移动数据" : "其他").append('\n');
            boolean connected = capabilities != null;
            // Connected means there is any active network. Validated also requires the system's
            // validation capability. The wording comes from NetworkDiagnosticPolicy.
            boolean validated = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            text.append(NetworkDiagnosticPolicy.connectivity(connected, validated)).append('\n');
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                text.append("VPN：已连接\n");
            }
            if (manager != null) {
                // The final branch covers the disabled status and any other value.
                int restrict = manager.getRestrictBackgroundStatus();
                text.append("后台流量：").append(restrict == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                        ? "省流量限制开启（不等同前台禁止联网）"
                        : restrict == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED
                        ? "省流量已豁免" : "未启用省流量限制").append('\n');
            }
        } catch (RuntimeException ignored) {
            // Lines appended before the exception stay in the report, and this note follows them.
            text.append("系统网络状态：无法读取\n");
        }
        // Appended on every refresh, because this switch cannot be read by the code.
        text.append("华为 / 荣耀的单应用联网开关无法自动确认。请在系统设置搜索“应用联网”，允许融言使用移动数据和 Wi-Fi。\n");
        return text.toString();
    }
}
