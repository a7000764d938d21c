package com.teltalio.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public enum FileUtil {
    Instance;

    private String TAG = "FileUtil";

    /**
     * The text of readme.txt in the folder, or a short message when there is none.
     */
    public String readMe(String folder) {
        File readme = new File(folder, "readme.txt");
        try {
            return new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "readMe failed:" + readme);
            return "未找到说明文件：" + readme.getAbsolutePath();
        }
    }
}
