/*
 * Measures and trims a flat cache directory: bytes sums the sizes of regular files directly inside
 * it, and prune deletes the oldest unprotected files until that sum fits the budget.
 */
package io.github.gartarix.tingyu.playback;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Predicate;

final class ResourceDiskBudget {
    static long bytes(File directory) {
        long total = 0;
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    total += file.length();
                }
            }
        }
        return total;
    }

    static void prune(File directory, long budget, Predicate<File> protect) {
        // .tmp files are never deleted here but still count in the total from bytes, so other
        // files are deleted to cover their size.
        File[] files = directory.listFiles((ignored, name) -> !name.endsWith(".tmp"));
        if (files == null) {
            return;
        }
        long total = bytes(directory);
        if (total <= budget) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= budget) {
                break;
            }
            if (protect.test(file)) {
                continue;
            }
            long length = file.length();
            // A failed delete leaves the total unchanged, so pruning can end above budget.
            if (file.delete()) {
                total -= length;
            }
        }
    }
}
