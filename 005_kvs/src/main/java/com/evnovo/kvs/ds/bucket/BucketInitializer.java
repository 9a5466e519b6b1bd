/*
 * Writes the header block from BlockFactory.createHeader at offset 0 only when the bucket file is
 * empty, leaving an existing file's contents untouched.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.io.FileChannelFile;

import java.io.IOException;

public final class BucketInitializer {
    private FileChannelFile file;

    public BucketInitializer(String file_name, String rw_mode) throws IOException {
        file = new FileChannelFile(file_name, rw_mode);
        if (file.size() == 0L) {
            System.out.println(new StringBuilder().append("create new file: ").append(file_name).toString());

            file.truncate(0L);
            file.seek(0L);
            byte[] buf = BlockFactory.createHeader();
            file.write(buf);
        }
    }
}
