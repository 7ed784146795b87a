/*
 * Builds a scrollable recovery screen in code: a summary of the last startup state and most recent
 * recorded crash, then four action cards. These view errors, export a report, relaunch the main
 * activity with optional parts skipped, or leave safe mode and relaunch normally. Both relaunch
 * paths go through launchMain, which sets the skip-optional flag in StartupGuard before starting
 * MainActivity in a cleared task with EXTRA_FROM_SAFE_MODE and finishing this activity. Reads from
 * StartupGuard, CrashDiagnostics and SafeModeReport sit in catch blocks, so a failure there leaves
 * the screen up with partial text or an error dialog.
 */
package io.github.gartarix.tingyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.github.gartarix.tingyu.diagnostics.DiagnosticLog;
import io.github.gartarix.tingyu.diagnostics.SafeModeReport;
import io.github.gartarix.tingyu.diagnostics.StartupGuard;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recovery surface for failed startups. It creates only framework views so it stays usable when
 * the regular UI is the part that fails.
 */
public final class SafeModeActivity extends Activity {
    /**
     * Boolean extra, always true, that launchMain adds to the MainActivity intent.
     */
    public static final String EXTRA_FROM_SAFE_MODE = "tingyu.fromSafeMode";

    /**
     * Opaque ARGB colors; ACCENT colors normal action titles and DANGER the primary one.
     */
    private static final int BACKGROUND = 0xFF0E1A16;
    private static final int CARD = 0xFF15251F;
    private static final int ACCENT = 0xFF8FD8BD;
    private static final int DANGER = 0xFFE0A0A0;
    private static final int TEXT_PRIMARY = 0xFFE8F4ED;
    private static final int TEXT_MUTED = 0xFF9DB5AB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throwable is caught so that a logging failure, even an Error, cannot stop the screen
        // from being built.
        try {
            DiagnosticLog.event("lifecycle", "warn", "safe-mode-open", StartupGuard.summary(this));
        } catch (Throwable ignored) {
        }
        setContentView(buildContent());
    }

    private View buildContent() {
        // ScrollView is a FrameLayout, which is why the child below gets FrameLayout.LayoutParams.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACKGROUND);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp converts by screen density; at density 2.75, dp(20) is round(55.0) = 55 px.
        int pad = dp(20);
        root.setPadding(pad, dp(28), pad, dp(28));
        scroll.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText(R.string.safe_mode_title);
        title.setTextColor(TEXT_PRIMARY);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.safe_mode_subtitle);
        subtitle.setTextColor(TEXT_MUTED);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitle.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleLp.topMargin = dp(8);
        root.addView(subtitle, subtitleLp);

        TextView summary = new TextView(this);
        // buildSummary swallows its own failures, so this gets whatever text was built before an
        // error.
        summary.setText(buildSummary());
        summary.setTextColor(TEXT_PRIMARY);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        summary.setLineSpacing(dp(2), 1f);
        GradientDrawable card = new GradientDrawable();
        card.setColor(CARD);
        card.setCornerRadius(dp(16));
        summary.setBackground(card);
        summary.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams sumLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sumLp.topMargin = dp(18);
        root.addView(summary, sumLp);

        // Cards appear in the order added; only the last is primary and gets the DANGER title
        // color.
        root.addView(action(R.string.safe_mode_view_errors, R.string.safe_mode_view_errors_hint,
                false, this::showRecentErrors));
        root.addView(action(R.string.safe_mode_export, R.string.safe_mode_export_hint,
                false, this::exportReport));
        root.addView(action(R.string.safe_mode_skip_optional, R.string.safe_mode_skip_optional_hint,
                false, () -> launchMain(true)));
        root.addView(action(R.string.safe_mode_resume, R.string.safe_mode_resume_hint,
                true, () -> {
                    // exitSafeMode runs before launching, so the main activity starts with safe
                    // mode already exited.
                    StartupGuard.exitSafeMode();
                    StartupGuard.setSkipOptional(false);
                    launchMain(false);
                }));

        TextView footer = new TextView(this);
        footer.setText(R.string.safe_mode_footer);
        footer.setTextColor(TEXT_MUTED);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        footer.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams footLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footLp.topMargin = dp(20);
        root.addView(footer, footLp);

        return scroll;
    }

    /**
     * primary only changes the title color; layout, click handling and spacing are the same for
     * every card.
     */
    private View action(int titleRes, int hintRes, boolean primary, Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setCornerRadius(dp(16));
        card.setBackground(bg);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setClickable(true);
        card.setFocusable(true);

        TextView title = new TextView(this);
        title.setText(titleRes);
        title.setTextColor(primary ? DANGER : ACCENT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        card.addView(title);

        TextView hint = new TextView(this);
        hint.setText(hintRes);
        hint.setTextColor(TEXT_MUTED);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setLineSpacing(dp(2), 1f);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(4);
        card.addView(hint, hintLp);

        // The whole card is the click target, so tapping the hint text also runs the action.
        card.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dp(10);
        // Parameters go on the card itself because the caller adds it with addView(view) and
        // passes no parameters.
        card.setLayoutParams(cardLp);
        return card;
    }

    private String buildSummary() {
        StringBuilder sb = new StringBuilder();
        try {
            // The opt reads supply defaults, so missing keys show "-", 0 or "main", and an empty
            // lastExitDetail drops its line.
            JSONObject state = StartupGuard.summary(this);
            sb.append("上次启动停在：").append(state.optString("stage", "-")).append('\n');
            sb.append("连续失败：").append(state.optInt("consecutiveFailures", 0)).append(" 次\n");
            String exit = state.optString("lastExitDetail", "");
            if (!exit.isEmpty()) sb.append("系统退出信息：").append(exit).append('\n');
            sb.append("进程：").append(state.optString("process", "main")).append('\n');
            sb.append("版本：").append("1.5.16").append(" (")
                    .append(231).append(") · ").append("1.5.16@a52e0636");
        } catch (Exception ignored) {
        }
        try {
            // A read or parse failure here skips only the crash section; the final array entry is
            // the one shown.
            JSONArray crashes = new JSONArray(CrashDiagnostics.read(this));
            if (crashes.length() > 0) {
                JSONObject last = crashes.optJSONObject(crashes.length() - 1);
                if (last != null) {
                    String message = last.optString("message", "");
                    // For example a 300-character message becomes its first 180 characters plus an
                    // ellipsis.
                    if (message.length() > 180) message = message.substring(0, 180) + "…";
                    sb.append("\n\n最近一条异常：").append(last.optString("type", "-"));
                    if (!TextUtils.isEmpty(message)) sb.append("\n").append(message);
                }
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    private void showRecentErrors() {
        String text;
        try {
            text = SafeModeReport.buildErrorsText(this);
        } catch (Throwable e) {
            text = "读取异常记录失败：" + e;
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        view.setTextColor(TEXT_PRIMARY);
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        // The ScrollView lets a long error log scroll inside the dialog.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        new AlertDialog.Builder(this)
                .setTitle(R.string.safe_mode_view_errors)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void exportReport() {
        try {
            String path = SafeModeReport.exportAndShare(this, "听屿 诊断包（安全模式）");
            Toast.makeText(this, getString(R.string.safe_mode_export_done, path), Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.safe_mode_export_failed)
                    .setMessage(String.valueOf(e))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void launchMain(boolean skipOptional) {
        // The flag is set before startActivity, so it is already in place when MainActivity
        // starts.
        StartupGuard.setSkipOptional(skipOptional);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(EXTRA_FROM_SAFE_MODE, true);
        // CLEAR_TASK with NEW_TASK makes MainActivity the root of a cleared task, removing this
        // activity and the others in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private int dp(int value) {
        // Rounds to the nearest pixel, so small values on low-density screens may come out as
        // zero.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
