/*
 * Orders files by last-modified time, oldest first, for the deletion walk in
 * AudioUtils.deleteOldPcmFiles.
 */
package app.audio.transfer;

import java.io.File;
import java.util.Comparator;

/**
 * 文件修改时间比较器，用于排序文件列表
 */
public final class FileTimeComparator implements Comparator {
    public int compare(Object paramObject1, Object paramObject2) {
        File first = (File) paramObject1;
        File second = (File) paramObject2;
        // Uses the sign of the long difference instead of casting it to int, which could lose the
        // sign for large gaps.
        long result = first.lastModified() - second.lastModified();
        if (result > 0) {
            return 1;
        } else if (result == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    public boolean equals(Object paramObject) {
        return true;
    }
}
