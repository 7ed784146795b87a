/*
 * Builds a zip in cache/diagnostics from caller-supplied text sections and base64 screenshots,
 * recording each entry's name and stored byte count. It then trims older zips and returns the
 * zip's name, path, size and entry list. share() offers a zip through a FileProvider URI and the
 * system chooser. deleteAll and totalBytes act on the same cache directory.
 */
package io.github.gartarix.tingyu.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the structured diagnostic zip and hands it to the system share sheet. */
public final class DiagnosticPackage {
    private static final String DIR = "diagnostics";
    private static final int MAX_PACKAGES = 20;
    private static final long MAX_PACKAGE_DIR_BYTES = 20L * 1024 * 1024;
    private static final int MAX_TEXT_BYTES = 4 * 1024 * 1024;
    private static final int MAX_SCREENSHOTS = 3;
    private static final int MAX_TOTAL_SCREENSHOT_BYTES = 6 * 1024 * 1024;

    private DiagnosticPackage() { }

    public static JSONObject write(Context context,
                                   JSONObject metadata,
                                   String eventsJsonl,
                                   String errorsText,
                                   String performanceJson,
                                   String feedbackText,
                                   String reportText,
                                   JSONArray screenshotDataUrls) throws Exception {
        File dir = new File(context.getCacheDir(), DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("cannot create diagnostics dir");
        }
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                .format(new java.util.Date());
        File zip = new File(dir, "tingyu-diagnostic-" + stamp + ".zip");
        JSONArray entries = new JSONArray();
        // Try-with-resources closes the zip, writing its central directory, before prune and
        // zip.length() run.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new java.io.FileOutputStream(zip)))) {
            // Entries are written in this fixed order with README last. Null metadata becomes
            // "{}"; otherwise it is pretty-printed with indent 2.
            putText(out, entries, "metadata.json", metadata == null ? "{}" : metadata.toString(2));
            putText(out, entries, "events.jsonl", eventsJsonl);
            putText(out, entries, "errors.txt", errorsText);
            putText(out, entries, "performance.json", performanceJson);
            putText(out, entries, "feedback.txt", feedbackText);
            putText(out, entries, "report.txt", reportText);
            putScreenshots(out, entries, screenshotDataUrls);
            putText(out, entries, "README.txt", readme());
        }
        // Runs after the new zip exists, so the new zip takes the first slot in the newest-first
        // ordering.
        prune(dir);
        JSONObject result = new JSONObject();
        result.put("name", zip.getName());
        result.put("path", zip.getAbsolutePath());
        result.put("bytes", zip.length());
        result.put("entries", entries);
        return result;
    }

    public static void share(Activity activity, File zip, String title) throws Exception {
        if (activity == null || zip == null || !zip.isFile()) {
            throw new Exception("package missing");
        }
        // The authority must match the FileProvider declared for the app, and getUriForFile throws
        // for files outside its configured paths.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", zip);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // ClipData plus the read grant on both the intent and the chooser lets the receiving app
        // open the content URI.
        intent.setClipData(android.content.ClipData.newUri(
                activity.getContentResolver(), zip.getName(), uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, title);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(chooser);
    }

    /**
     * Counts only files actually deleted; returns 0 when the directory does not exist.
     */
    public static int deleteAll(Context context) {
        File dir = new File(context.getCacheDir(), DIR);
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File file : files) {
            if (file.isFile() && file.delete()) count++;
        }
        return count;
    }

    public static long totalBytes(Context context) {
        File dir = new File(context.getCacheDir(), DIR);
        File[] files = dir.listFiles();
        if (files == null) return 0L;
        long total = 0L;
        for (File file : files) {
            if (file.isFile()) total += file.length();
        }
        return total;
    }

    private static void putText(ZipOutputStream out, JSONArray entries,
                                String name, String text) throws Exception {
        // Null text becomes an empty entry, so every named section always appears in the zip.
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        // Sections over 4 MiB of UTF-8 are replaced by a notice, and the listed size is the
        // notice's. E.g. a 5 MiB section (5242880 bytes) is stored as 54 bytes.
        if (data.length > MAX_TEXT_BYTES) {
            data = ("(omitted: " + data.length + " bytes exceeds per-entry cap "
                    + MAX_TEXT_BYTES + ")").getBytes(StandardCharsets.UTF_8);
        }
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
        entries.put(new JSONObject().put("name", name).put("bytes", data.length));
    }

    private static void putScreenshots(ZipOutputStream out, JSONArray entries,
                                       JSONArray dataUrls) throws Exception {
        if (dataUrls == null || dataUrls.length() == 0) return;
        int count = 0;
        int total = 0;
        // Data URLs are cut to the part after the first comma, and bare base64 is taken whole.
        // Undecodable or empty items are skipped without using one of the 3 slots.
        for (int i = 0; i < dataUrls.length() && count < MAX_SCREENSHOTS; i++) {
            String value = dataUrls.optString(i, "");
            int comma = value.indexOf(',');
            if (comma >= 0 && value.startsWith("data:")) {
                value = value.substring(comma + 1);
            }
            if (value.isEmpty()) continue;
            byte[] bytes;
            try {
                bytes = Base64.decode(value, Base64.NO_WRAP);
            } catch (Exception e) {
                continue;
            }
            if (bytes.length == 0) continue;
            // Stops at the first image that would exceed 6 MiB. E.g. decoded images of 4 MiB then
            // 3 MiB keep only the first, and later smaller images are not tried.
            if (total + bytes.length > MAX_TOTAL_SCREENSHOT_BYTES) break;
            total += bytes.length;
            count++;
            // Numbered by accepted image, so names run screenshot-1 to screenshot-3; always .jpg
            // whatever the decoded format.
            String name = "screenshots/screenshot-" + count + ".jpg";
            out.putNextEntry(new ZipEntry(name));
            out.write(bytes);
            out.closeEntry();
            entries.put(new JSONObject().put("name", name).put("bytes", bytes.length));
        }
    }

    /**
     * Sorts newest first by modification time. Files past the 20th or past a running 20 MiB total
     * are deleted; since the total keeps counting, every older file after the first overflow goes
     * too.
     */
    private static void prune(File dir) {
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File parent, String name) {
                return name.endsWith(".zip");
            }
        });
        if (files == null) return;
        java.util.Arrays.sort(files, new java.util.Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0L;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            total += file.length();
            if (i >= MAX_PACKAGES || total > MAX_PACKAGE_DIR_BYTES) {
                file.delete();
            }
        }
    }

    /**
     * Chinese readme listing each entry and what the package excludes, and stating that it leaves
     * the device only when shared.
     */
    private static String readme() {
        return "听屿 诊断包\n"
            + "===========\n\n"
            + "metadata.json     设备、系统、应用与源码版本\n"
            + "events.jsonl      结构化事件流（本次会话 + 崩溃前会话），每行一条 JSON\n"
            + "errors.txt        崩溃与异常退出记录（含堆栈）\n"
            + "performance.json  启动阶段、页面耗时、帧率与长任务摘要\n"
            + "feedback.txt      你填写的问题描述\n"
            + "report.txt        完整文本诊断报告\n"
            + "screenshots/      你附加的截图（最多 3 张）\n\n"
            + "隐私说明：不含密码、Cookie、Token、账号信息、私人文件内容、完整歌词或音频内容。\n"
            + "所有内容均在本机生成，只在你主动分享时才离开设备。\n";
    }
}
