/*
 * Assembles the files of a safe-mode diagnostic package from the startup summary, the stored crash
 * records and the in-memory event log, with no app UI state involved. The build methods each
 * produce one artifact (metadata JSON, error text, performance JSON, feedback text), and
 * exportAndShare calls them in turn, hands the results to DiagnosticPackage.write and then shares
 * the written file. No state is held; every timestamp comes from isoNow at call time.
 */
package io.github.gartarix.tingyu.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import io.github.gartarix.tingyu.CrashDiagnostics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds diagnostic artifacts for a native safe-mode session, entered when the
 * app could not start normally.
 */
public final class SafeModeReport {
  private SafeModeReport() {}

  /** Versioned, minimal metadata — safe-mode path has no JS app state to query. */
  public static JSONObject buildMetadata(Context ctx) throws Exception {
    // The root carries a schema tag so readers can tell the layout, then app, device, session,
    // startup, retention and privacy sections; any JSON error propagates to the caller.
    JSONObject root = new JSONObject();
    root.put("schema", "tingyu-diagnostic/1");
    root.put("generatedAt", isoNow());
    JSONObject app = new JSONObject();
    app.put("versionName", "1.5.16");
    app.put("versionCode", 231);
    app.put("buildType", "release");
    app.put("buildId", "1.5.16@a52e0636");
    app.put("packageName", "io.github.gartarix.tingyu");
    app.put("runtime", "native-safe-mode");
    root.put("app", app);
    JSONObject device = new JSONObject();
    // Build fields are swapped for empty strings when null, so the device keys are always present.
    device.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER);
    device.put("model", Build.MODEL == null ? "" : Build.MODEL);
    device.put("androidRelease", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
    device.put("sdk", Build.VERSION.SDK_INT);
    // The process name comes from the startup summary and falls back to "main" when that key is
    // absent.
    device.put("process", StartupGuard.summary(ctx).optString("process", "main"));
    root.put("device", device);
    JSONObject session = new JSONObject();
    session.put("id", DiagnosticLog.sessionId());
    session.put("startedAt", DiagnosticLog.sessionStartedAt());
    session.put("processEpoch", DiagnosticLog.epoch());
    // eventCount is how many lines the ring holds now, while eventsInMemory below is its capacity,
    // so a ring not yet full reports a smaller count.
    session.put("eventCount", DiagnosticLog.ring().size());
    root.put("session", session);
    root.put("startup", StartupGuard.summary(ctx));
    root.put("retention", new JSONObject()
        .put("eventsInMemory", DiagnosticLog.ring().capacity())
        .put("policy", "本次 + 上一次会话；导出包最多保留 20 个 / 20MB"));
    // These are fixed labels describing the package's privacy scope; they are not derived from the
    // collected data.
    JSONArray included = new JSONArray().put("版本与设备型号").put("启动阶段").put("结构化事件").put("崩溃堆栈");
    JSONArray excluded = new JSONArray()
        .put("密码").put("Cookie").put("Token").put("账号与昵称")
        .put("私人文件内容").put("完整歌词").put("音频内容").put("原始请求参数");
    root.put("privacy", new JSONObject().put("included", included).put("excluded", excluded));
    return root;
  }

  /**
   * The startup section sits in its own try, so a failure there leaves whatever was already
   * appended and the crash section is still written.
   */
  public static String buildErrorsText(Context ctx) {
    StringBuilder sb = new StringBuilder();
    sb.append("听屿 异常记录（安全模式）\n");
    sb.append("说明：包含启动阶段、系统退出原因、原生/JS 未捕获异常。\n");
    sb.append("生成时间：").append(isoNow()).append("\n\n");
    try {
      JSONObject startup = StartupGuard.summary(ctx);
      sb.append("-- 启动状态 --\n");
      sb.append("最后阶段：").append(startup.optString("stage", "-")).append('\n');
      sb.append("连续失败：").append(startup.optInt("consecutiveFailures", 0)).append('\n');
      sb.append("安全模式原因：").append(startup.optString("safeReason", "-")).append('\n');
      sb.append("系统退出信息：").append(startup.optString("lastExitDetail", "-")).append("\n");
      JSONArray stages = startup.optJSONArray("stages");
      if (stages != null) {
        sb.append("阶段时间线：\n");
        for (int i = 0; i < stages.length(); i++) {
          JSONObject stage = stages.optJSONObject(i);
          // Non-object entries in the stage array are skipped rather than failing the loop.
          if (stage == null) continue;
          // A stage with sinceStartMs 850 prints as "  +850ms  " followed by its name.
          sb.append("  +").append(stage.optLong("sinceStartMs", 0)).append("ms  ")
            .append(stage.optString("stage", "-")).append('\n');
        }
      }
      sb.append('\n');
    } catch (Exception ignored) {
    }
    sb.append("-- 崩溃记录 --\n");
    try {
      // If the stored crash text does not parse as a JSON array, the catch below replaces the
      // whole list with a read-failure note.
      JSONArray crashes = new JSONArray(CrashDiagnostics.read(ctx));
      if (crashes.length() == 0) {
        sb.append("(没有捕获到未捕获异常；可能是原生崩溃、ANR 或被系统终止)\n");
      }
      for (int i = 0; i < crashes.length(); i++) {
        JSONObject c = crashes.optJSONObject(i);
        if (c == null) continue;
        // Entries are numbered from 1, and indices of skipped non-object entries still count, so
        // the numbering can have gaps.
        sb.append('[').append(i + 1).append("] ").append(c.optString("at", "-"))
          .append("  source=").append(c.optString("source", "-"))
          .append("  thread=").append(c.optString("thread", "-"))
          .append("  type=").append(c.optString("type", "-")).append('\n');
        sb.append("    ").append(c.optString("message", "")).append('\n');
        String stack = c.optString("stack", "");
        if (!stack.isEmpty()) {
          // At most the first 40 stack lines per crash.
          String[] stackLines = stack.split("\n");
          // A 100-line stack prints only its first 40 lines; shorter stacks print in full.
          for (int j = 0; j < Math.min(40, stackLines.length); j++) {
            sb.append("    ").append(stackLines[j]).append('\n');
          }
        }
      }
    } catch (Exception e) {
      sb.append("(读取崩溃记录失败)\n");
    }
    return sb.toString();
  }

  public static String buildPerformanceJson(Context ctx) {
    try {
      JSONObject root = new JSONObject();
      root.put("generatedAt", isoNow());
      root.put("source", "safe-mode");
      root.put("startup", StartupGuard.summary(ctx));
      // Stage durations double as the safe-mode "performance" timeline: there
      // is no WebView frame data in safe mode.
      root.put("note", "安全模式下没有 WebView 帧数据；startup.stages 是本次/上次启动的阶段时间线。");
      // Pretty-printed with an indent of 2; any failure yields "{}" so the package always gets
      // valid JSON.
      return root.toString(2);
    } catch (Exception e) {
      return "{}";
    }
  }

  public static String buildFeedbackText(String safeReason) {
    StringBuilder sb = new StringBuilder();
    sb.append("听屿 问题反馈（安全模式）\n");
    sb.append("时间：").append(isoNow()).append('\n');
    sb.append("类别：startup-crash\n");
    sb.append("附带诊断日志：是\n");
    sb.append("说明：用户未能正常进入应用，由安全恢复页面生成。\n");
    // A null or empty reason is written as "-".
    sb.append("触发原因：").append(safeReason == null || safeReason.isEmpty() ? "-" : safeReason).append("\n");
    return sb.toString();
  }

  /** One-tap path: package the current safe-mode snapshot and share it. */
  public static String exportAndShare(Activity act, String title) throws Exception {
    // The application context is used for building, and the activity only for sharing.
    Context ctx = act.getApplicationContext();
    JSONObject metadata = buildMetadata(ctx);
    String errors = buildErrorsText(ctx);
    String events = DiagnosticLog.snapshotJsonl();
    String performance = buildPerformanceJson(ctx);
    String reason = StartupGuard.summary(ctx).optString("safeReason", "");
    String feedback = buildFeedbackText(reason);
    // The crash report reuses the error text, so the package carries that text twice.
    String crashReport = errors;
    JSONObject result = DiagnosticPackage.write(
        ctx, metadata, events, errors, performance, feedback, crashReport, null);
    // The write result must contain "path" and "name"; getString throws if either is missing, and
    // the exception reaches the caller before sharing.
    File pkg = new File(result.getString("path"));
    DiagnosticPackage.share(act, pkg, title);
    return result.getString("name");
  }

  private static String isoNow() {
    // A new formatter per call avoids sharing a SimpleDateFormat across threads; XXX renders the
    // offset as, for example, +08:00.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
    f.setTimeZone(TimeZone.getDefault());
    return f.format(new Date());
  }
}
