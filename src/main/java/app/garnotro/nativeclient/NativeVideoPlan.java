package app.garnotro.nativeclient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Upload plan for video above NativeMedia.MAX_BYTES, up to 500 MB. The file is cut into
 * 30,000-byte blocks of five 6000-byte parts; the server's saved block indices decide which blocks
 * are sent again.
 */
final class NativeVideoPlan {
    static final int BLOCK_BYTES = 30_000;
    final int blocks;
    final List<Integer> missing;
    final int committedBytes;
    final long size;

    NativeVideoPlan(long fileBytes, int chunkBytes, int blockBytes, int blockParts, Set<Integer> savedBlocks) {
        // Only the exact 6000 × 5 = 30,000 layout is accepted, as UploadPlan accepts only its own.
        if (fileBytes <= NativeMedia.MAX_BYTES || fileBytes > 500_000_000L || chunkBytes != 6000
                || blockBytes != BLOCK_BYTES || blockParts != 5 || savedBlocks == null) {
            throw new IllegalArgumentException("视频传输参数无效");
        }
        size = fileBytes;
        blocks = (int) ((fileBytes + BLOCK_BYTES - 1) / BLOCK_BYTES);
        for (int index : savedBlocks) {
            if (index < 0 || index >= blocks) throw new IllegalArgumentException("视频续传记录无效");
        }
        List<Integer> remaining = new ArrayList<>();
        int committed = 0;
        for (int block = 0; block < blocks; block++) {
            if (savedBlocks.contains(block)) committed += length(block);
            else remaining.add(block);
        }
        missing = Collections.unmodifiableList(remaining);
        committedBytes = committed;
    }

    /** The first 6000-byte part of a block, so its offset is part × 6000. */
    int part(int block) {
        length(block);
        return block * 5;
    }

    /** The last block may be short. */
    int length(int block) {
        if (block < 0 || block >= blocks) throw new IllegalArgumentException("视频块位置无效");
        return (int) Math.min(BLOCK_BYTES, size - (long) block * BLOCK_BYTES);
    }
}
