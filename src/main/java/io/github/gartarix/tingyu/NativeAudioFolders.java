package io.github.gartarix.tingyu;

final class NativeAudioFolders {
    private NativeAudioFolders() {}

    /** Derives the folder submitted for one MediaStore row. */
    static String mediaFolder(String relativePath, String volumeName,
            boolean removableVolumesAvailable) {
        if (relativePath == null || relativePath.isEmpty()) return null;
        String normalized = relativePath.replace('\\', '/').replaceAll("/+", "/");
        if (!removableVolumesAvailable) {
            // Without volume names, the folder is the path up to its last slash.
            int index = normalized.lastIndexOf('/');
            return index > 0 ? normalized.substring(0, index) : null;
        }
        String volume = volumeName == null || volumeName.isEmpty()
            ? "external" : volumeName;
        String relative = normalized.replaceAll("^/+|/+$", "");
        return volume + (relative.isEmpty() ? "" : "/" + relative);
    }
}
