package io.github.gartarix.tingyu;

import java.util.regex.Pattern;

/** A command's exit status and trimmed output. */
final class RearLyricsCommandResult {
    /** Error lines in the output count as failure even when the exit code is 0. */
    private static final Pattern ERROR =
        Pattern.compile(
            "(?im)^\\s*(?:error\\b|exception\\b|securityexception\\b"
                + "|java\\.[\\w.]*exception\\b|permission denial\\b)");

    final int exitCode;
    final String output;

    RearLyricsCommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        // Null output is stored as "", so describe() and the error scan never see null.
        this.output = output == null ? "" : output.trim();
    }

    boolean failed() {
        // Case-insensitive and per line. Exit code 0 with a line starting "Permission Denial:"
        // still counts as failed.
        return exitCode != 0 || ERROR.matcher(output).find();
    }

    String describe() {
        // Empty output gives "exit=0 (no output)".
        return "exit=" + exitCode + (output.isEmpty() ? " (no output)" : "\n" + output);
    }
}
