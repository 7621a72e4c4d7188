/*
 * Reads and writes small dot-prefixed text files in the root of external storage.
 * getUniequeIdentifierFromFile returns the whole of ".SN_UNIQUE" as one string, and createHideFile
 * writes content only when its file does not exist yet. Both return null instead of throwing when
 * the file is missing or an IO step fails.
 */
package sec.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public abstract class FileUtils {
    /**
     * 读取唯一标识码
     */
    public static String getUniequeIdentifierFromFile() {
        // This fixed name must match the "SN_UNIQUE" that DeviceUtils passes to createHideFile,
        // which adds the leading dot.
        File file = new File(Environment.getExternalStorageDirectory().getPath(), ".SN_UNIQUE");
        if (file.exists()) {
            BufferedReader br = null;
            String content = null;
            try {
                br = new BufferedReader(new FileReader(file));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so a file holding "AB" and "CD" on two
                    // lines yields "ABCD".
                    stringBuilder.append(line);
                }
                // If reading throws, content stays null and the method returns null.
                content = stringBuilder.toString();
            } catch (IOException ignored) {
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignored) {
                        // a failed close yields no identifier
                        return null;
                    }
                }
            }
            return content;
        }
        return null;
    }


    /**
     * 创建隐藏文件
     */
    public static File createHideFile(String fileName, String content) {
        /*
         * 首先 创建 文件，如果文件已存在 则返回 File
         */
        File file = new File(Environment.getExternalStorageDirectory().getPath(), "." + fileName);
        // An existing file is returned as it is, so its content is never overwritten with the new
        // value.
        if (file.exists()) {
            return file;
        }
        /*
         * 文件 不存在，进行IO操作
         */
        try {
            file.createNewFile();

            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(file));
                // The file is returned from inside try; finally still closes the writer before the
                // method returns.
                bw.write(content);
                return file;
            } catch (IOException ignored) {
            } finally {
                if (bw != null) {
                    bw.close();
                }
            }

        } catch (IOException ignored) {
        }
        // Reached when creating or writing the file fails.
        return null;
    }



}
