/*
 * Supplies a per-device identifier, resolved in order: the cached static field, then the hidden
 * file read by FileUtils, then a new value hashed from ANDROID_ID, which is then written to that
 * file so later runs read the same value.
 */
package sec.util;

import android.provider.Settings;
import android.text.TextUtils;

import com.github.shadowsocks.Core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class DeviceUtils {

    /**
     * Null until the first successful getUniqueIdentifier call fills it in.
     */
    public static String uniqueIdentifier = null;

    // 设备的唯一标识
    public static String getUniqueIdentifier() {
        if (TextUtils.isEmpty(uniqueIdentifier)) {
            String uniqueIdentifierInFile = FileUtils.getUniequeIdentifierFromFile();
            if (!TextUtils.isEmpty(uniqueIdentifierInFile)) {
                uniqueIdentifier = uniqueIdentifierInFile;
            } else {
                uniqueIdentifier = createUniqueIdentifier();
                // createHideFile prefixes a dot, so this writes the same ".SN_UNIQUE" file that
                // FileUtils reads.
                FileUtils.createHideFile("SN_UNIQUE", uniqueIdentifier);
            }
        }
        return uniqueIdentifier;
    }

    public static String createUniqueIdentifier() {
        // The prefix makes the hash differ from a plain MD5 of ANDROID_ID.
        String prefix = "zxcv";
        String androidID = Settings.Secure.getString(Core.app.getContentResolver(), Settings.Secure.ANDROID_ID);
        androidID = prefix + androidID;

        // 摘要算法获取唯一码
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Fallback when MD5 is unavailable: the prefixed ANDROID_ID is returned unhashed.
            return androidID;
        }

        byte[] bytes = androidID.getBytes();
        digest.update(bytes, 0, androidID.length());
        bytes = digest.digest();

        // 将散列值处理成16进制字符串
        StringBuilder hexadecimalBuilder = new StringBuilder();
        for (byte aByte : bytes) {
            int by = aByte & 0xFF;
            // Pads values below 0x10 to two digits, e.g. 0x0A becomes "0a" rather than "a", so the
            // 16-byte digest yields 32 hex characters.
            if (by <= 0xF) {
                hexadecimalBuilder.append("0");
            }
            hexadecimalBuilder.append(Integer.toHexString(by));
        }
        // Locale.US keeps the uppercasing independent of the device's language settings.
        return hexadecimalBuilder.toString().toUpperCase(Locale.US);
    }

}
