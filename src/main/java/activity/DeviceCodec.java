/*
 * Converts device connection settings to and from three exchange forms: a JSON export whose string
 * fields go through CipherUtil, a bracket-sectioned key=value text export, and comma-separated QR
 * text that can be drawn as a bitmap with ZXing. Every parser builds fresh ConnectionConfig
 * objects and calls fillDefaults on each one. saveDevices assigns new sort orders, writes each
 * device through DeviceDatabase2 and then reloads PlaylistStore. findDuplicate compares incoming
 * configs with the items PlaylistStore currently holds. The QR form and version 1 of the text
 * export use Dra2JniLib string encryption instead of CipherUtil.
 */
package activity;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanvolio.unixbased.dra.Dra2JniLib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.connection.ConnectionConfig;
import app.core.DeviceDatabase2;
import app.core.PlaylistStore;
import app.network.JsonConfig;
import app.ui.DsConverter;
import app.ui.InputUtils;
import app.ui.LogConfig;

/**
 * 设备编码解码器
 */
public class DeviceCodec {
    private static final String LOG_TAG = "3R_Share";

    /**
     * 找出重复的配置项
     */
    // 深度检查时查找地址、端口与名称都相同的设备
    public static ConnectionConfig findDuplicate(ConnectionConfig config, boolean deepChecking) {
        // 已保存的设备超过 1000 个时不做检查
        if (PlaylistStore.getItems().size() > 1000)
            return null;

        final String addr = config.userDataAddr;

        // A saved item is considered only when its UUID is missing or differs, so a saved entry
        // with the same UUID is never reported. Example: a saved entry with a null UUID, the same
        // address and the same port is returned; with deepChecking it is returned only if its name
        // also matches.
        for (ConnectionConfig saved: PlaylistStore.getItems()) {
            // UUID为空或不同（设备不同），若IP地址和端口号相符，则视为重复的
            final String uuid = saved.deviceUuid;
            if (uuid == null || !uuid.equals(config.deviceUuid)) {
                final String addrItem = saved.userDataAddr;
                if (addrItem != null && addrItem.equals(addr) && saved.userDataPort == config.userDataPort) {
                    // 深度检查时，名称也相同才视为重复
                    if (deepChecking && (saved.name == null || !saved.name.equals(config.name)))
                        continue;

                    // The first match wins, and later items are not examined.
                    return saved;
                }
            }
        }

        // null means either that no duplicate was found or that the store was too large to check.
        return null;
    }

    /**
     * 将设备配置信息导出为 JSON 文件格式
     * JSON 配置对象字段映射：
     * "version"    版本号（200）
     * "device_list"    设备列表
     *     "name"    设备名称
     *     "addr"    用户数据地址
     *     "port"    用户数据端口号
     *     "umi"     端口号为 0 时为 true
     *     "id"      用户名
     *     "pw"      密码
     *     "ero"     仅事件录像（v1 中的 onlyEventRecords）
     *     "ues"     增强搜索（v1 中的 useEnhancedSearch）
     *     "uh1"     单分屏高清（v1 中的 useHighres1Div）
     *     "ual"     自动登录（v1 中的 useAutoLogin）
     *     "enc"     加密标志
     */
    public static String toJson(List<ConnectionConfig> deviceList) {
        // The JSON is assembled by hand; every string field, and the port, goes through
        // CipherUtil. Its Base64 output holds no quotes or backslashes, so it is appended without
        // escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"version\":").append(CODEC_VERSION);
        sb.append(",\"device_list\":[\n");

        for (int i = 0; i < deviceList.size(); i++) {
            ConnectionConfig config = deviceList.get(i);
            // fillDefaults runs on the caller's own objects before their fields are read.
            config.fillDefaults();

            // A separator goes before every item except the first; an empty list produces an empty
            // device_list array.
            if (i > 0) {
                sb.append(",\n");
            }

            sb.append("{");
            sb.append("\"name\":\"").append(encodeField(config.name)).append("\",");
            sb.append("\"addr\":\"").append(encodeField(config.userDataAddr)).append("\",");
            // The port is written as an encrypted string rather than a number, and parseDevice
            // decrypts it before parsing it.
            sb.append("\"port\":\"").append(encodePort(config.userDataPort)).append("\",");
            // umi is derived from the port alone (true exactly when it is 0), and neither JSON
            // parser reads it back.
            sb.append("\"umi\":").append(config.userDataPort == 0).append(",");
            sb.append("\"id\":\"").append(encodeField(config.username)).append("\",");
            sb.append("\"pw\":\"").append(encodeField(config.password)).append("\",");
            sb.append("\"ero\":").append(config.eventRecordsOnly).append(",");
            sb.append("\"ues\":").append(config.enableRelay).append(",");
            sb.append("\"uh1\":").append(config.highRes1Div).append(",");
            sb.append("\"ual\":").append(config.autoLogin).append(",");
            sb.append("\"enc\":").append(config.encryptedCredentials);
            sb.append("}");
        }

        sb.append("\n]}");
        return sb.toString();
    }

    /**
     * If encryption fails the field becomes empty; decryptIfNotEmpty later turns that back into an
     * empty string instead of failing.
     */
    private static String encodePort(int port) {
        String text = String.valueOf(port);
        String encText = CipherUtil.encrypt(text);
        return (encText == null ? "" : encText);
    }

    /**
     * A null field is encrypted as an empty string, so every key is always present in the output.
     */
    private static String encodeField(String text) {
        if (text == null)
            text = "";

        String encText = CipherUtil.encrypt(text);
        return (encText == null ? "" : encText);
    }

    /**
     * Produces "P2P,addr,user,password,name,level" when the port is 0 and
     * "DDNS,addr,port,user,password,name,level" otherwise; parseQrCode reads the fields back by
     * these positions. The level is 2 when encryptedCredentials is set and 0 otherwise.
     */
    public static String toQrText(ConnectionConfig config) {
        config.fillDefaults();

        String userDataAddr = config.userDataAddr;
        String userDataPort = String.valueOf(config.userDataPort);
        String name = config.name;
        // 二维码字段以逗号分隔，因此去除名称中的逗号
        if (name != null)
            name = name.replace(',', ' ');

        // 编码数据项
        if (config.encryptedCredentials) {
            // In this branch only the address, the port text and the name are natively encrypted;
            // the username and password are appended as they are.
            userDataAddr = Dra2JniLib.encryptString(0, userDataAddr);
            userDataPort = Dra2JniLib.encryptString(0, userDataPort);
            name = Dra2JniLib.encryptString(0, name);

        } else {
            try {
                // Percent-encoding turns commas in the address into %2C so they cannot split the
                // QR fields, and parseQrCode URL-decodes the address again.
                userDataAddr = URLEncoder.encode(userDataAddr, StandardCharsets.UTF_8.displayName());
                // 将编码产生的 '+' 还原为空格
                userDataAddr = userDataAddr.replaceAll("\\+", " ");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Example: an unencrypted config with port 0, address "cam1", user "admin", password "pw"
        // and name "Door" gives "P2P,cam1,admin,pw,Door,0".
        if (config.userDataPort == 0)
            return "P2P," + userDataAddr + "," + config.username + "," + config.password + "," + name + "," + ((config.encryptedCredentials ? 2:0));
        else
            return "DDNS," + userDataAddr + "," + userDataPort + "," + config.username + "," + config.password + "," + name + "," + ((config.encryptedCredentials ? 2:0));
    }

    /**
     * 创建二维码
     * @param reverseColor 是否反转二维码颜色
     */
    public static Bitmap createQrCode(String text, int width, int height, boolean reverseColor) {
        // Empty text returns null before ZXing is called; null text throws a NullPointerException
        // at this call.
        if (text.isEmpty())
            return null;

        // reverseColor swaps the two opaque colours, giving white modules on a black background.
        int codeColor = (reverseColor ? 0xFFFFFFFF : 0xFF000000);
        int bkgColor  = (reverseColor ? 0xFF000000 : 0xFFFFFFFF);

        try {
            // 参数：高级生成选项
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // The UTF-8 hint lets names with non-ASCII characters be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.displayName());

            // 生成二维码矩阵
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // ZXing returns a matrix at least width by height, and the loop below reads one module
            // flag per pixel; get takes the column first.
            BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height, hints);

            // 将二维码矩阵转为位图
            // 新建数组
            int[] pixels = new int[width * height];
            // 写入数据
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? codeColor : bkgColor;
                }
            }
            // 位图像素打包
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * toJson writes this as its version; parseJson splits it into major 200/100 = 2 and minor 0,
     * which selects parseDevice.
     */
    private static final int CODEC_VERSION = 200;

    /**
     * 解码导出的配置项
     */
    public static List<ConnectionConfig> parseExport(String configText) {
        // Reads a line-based export. An "[export]" header opens the section that holds "file
        // version", and "[Device Information]" opens the section that holds "count". Each further
        // "[Device…]" header starts a new device whose key=value lines follow it, and any other
        // header closes the current device.
        String[] lines = configText.split("\n");
        List<ConnectionConfig> deviceList = new ArrayList<>();
        ConnectionConfig parsedConfig = null;
        int itemCount = 0;
        boolean foundDeviceInformation = false;
        int section = 0;
        int fileVersion = 0;

        for (String item : lines) {
            item = item.trim();
            if (item.isEmpty())
                continue;

            if (item.startsWith("[")) {
                // 移除方括号
                item = item.replaceAll("[\\[\\]]", "");

                // Header names are compared in their escaped form. "Device%20Information" is
                // tested before the general "Device" prefix, which it also starts with.
                if (item.equals("export")) {
                    // 提取版本代码
                    section = 2;
                } else if (item.equals("Device%20Information")) {
                    // 读取设备配置项
                    foundDeviceInformation = true;
                    section = 1;
                } else if (item.startsWith("Device")) {
                    // 新的设备段，先保存上一个设备
                    if (parsedConfig != null) {
                        // A device header leaves section unchanged, so its keys are read only
                        // while a Device Information header is still in force.
                        parsedConfig.detailsLoaded = true;
                        parsedConfig.fillDefaults();
                        deviceList.add(parsedConfig);
                    }
                    parsedConfig = new ConnectionConfig();
                } else {
                    // 忽略其他部分
                    section = 0;

                    // An unknown header flushes the pending device and sets section to 0, so the
                    // lines under it are ignored until a known header appears.
                    if (parsedConfig != null) {
                        parsedConfig.detailsLoaded = true;
                        parsedConfig.fillDefaults();
                        deviceList.add(parsedConfig);
                        parsedConfig = null;
                    }
                }

            } else {
                if (section == 1 || section == 2) {
                    // The line is split on the first "=" only, so values may contain "="; lines
                    // without "=" are skipped.
                    String[] parts = item.split("=", 2);
                    if (parts.length < 2) continue;

                    // Keys are lowercased, so "File%20Version" and "Count" also match; values keep
                    // their case.
                    String name = parts[0].trim().toLowerCase();
                    String data = parts[1].trim();

                    // 提取版本代码
                    if (section == 2) {
                        if (name.equals("file%20version"))
                            fileVersion = DsConverter.parseInt(data);

                        // 读取设备的配置项
                    } else if (parsedConfig != null) {
                        // fileVersion stays 0 unless an export section came first, which selects
                        // the plain-field reader. Version 1 uses native decryption, and any other
                        // version aborts the whole import with null.
                        if (fileVersion == 0) {
                            applyExportField(name, data, parsedConfig);
                        } else if (fileVersion == 1) {
                            applyEncryptedExportField(name, data, parsedConfig);
                        } else {
                            Log.w(LOG_TAG, "Not support CMS export version: " + fileVersion);
                            return null;
                        }

                    } else {
                        // 检查是否包含配置项总计
                        if (name.equals("count")) {
                            // count only feeds the mismatch warning below; the parsed devices are
                            // returned even when it differs.
                            itemCount = DsConverter.parseInt(data);
                        }
                    }
                }
            }
        }

        // Flushes the last device, since no later header closed it.
        if (parsedConfig != null) {
            parsedConfig.detailsLoaded = true;
            parsedConfig.fillDefaults();
            deviceList.add(parsedConfig);
        }

        // Example: "count=3" with only two device headers logs a warning and still returns the two
        // devices.
        if (deviceList.size() != itemCount)
            Log.w(LOG_TAG, "Import device list not matched: " + deviceList.size() + " / " + itemCount);

        // 若没有设备信息段，返回空值
        return (foundDeviceInformation ? deviceList : null);
    }

    /**
     * Version 0 stores values as written, except that the name may hold \x escapes and the port is
     * parsed into an int; unknown keys are ignored.
     */
    private static void applyExportField(String name, String data, ConnectionConfig parsedConfig) {
        switch (name.toLowerCase()) {
            case "name":     parsedConfig.name = unescapeHex(data); break;
            case "ip":       parsedConfig.userDataAddr = data; break;
            case "port":     parsedConfig.userDataPort = DsConverter.parseInt(data, 0); break;
            case "id":       parsedConfig.username = data; break;
            case "password": parsedConfig.password = data; break;
        }
    }

    /**
     * Version 1 decrypts the address, port, id and password natively, while the name is only
     * hex-unescaped. "encryption" sets the credentials flag only in this version.
     */
    private static void applyEncryptedExportField(String name, String data, ConnectionConfig parsedConfig) {
        switch (name.toLowerCase()) {
            case "name":     parsedConfig.name = unescapeHex(data); break;
            case "ip":       parsedConfig.userDataAddr = decryptNative(data); break;
            case "port":     parsedConfig.userDataPort = DsConverter.parseInt(decryptNative(data), 0); break;
            case "id":       parsedConfig.username = decryptNative(data); break;
            case "password": parsedConfig.password = decryptNative(data); break;
            case "encryption": parsedConfig.encryptedCredentials = DsConverter.parseBoolean(data); break;
        }
    }

    /**
     * Accepts versions 100 to 299: major 1 uses the long v1 key names and major 2 uses the short
     * encrypted keys. Any exception, such as a ClassCastException when the top-level value is not
     * an object, is caught and turns the whole result into null, so one failing device drops the
     * entire list.
     */
    public static List<ConnectionConfig> parseJson(String json) {
        JSONTokener tokener = new JSONTokener(json);
        try {
            JSONObject object = (JSONObject)tokener.nextValue();
            JsonConfig config = new JsonConfig(object);

            // 检查版本是否支持：主版本需在 1 到 2 之间
            int codecVersion = config.getInt("version");
            // Example: 150 gives major 1 and minor 50, so v1 parsing is used; 300 gives major 3
            // and is rejected.
            int major = codecVersion / 100;
            int minor = codecVersion % 100;

            if (LogConfig.verbose) {
                Log.v(LOG_TAG, "Device info JSON version " + major + '.' + minor);
                Log.v(LOG_TAG, "Support json version 2.0");
            }

            if (major < 1 || major > 2) {
                Log.w(LOG_TAG, "Not support version");
                return null;
            }

            JSONArray deviceList = config.getJsonArray("device_list");
            // When device_list is absent, control falls through to the final null return.
            if (deviceList != null) {
                List<ConnectionConfig> result = new ArrayList<>();

                for (int i = 0; i < deviceList.length(); i++) {
                    // getJSONObject throws on an entry that is not an object, which ends the parse
                    // through the catch below.
                    JSONObject item = deviceList.getJSONObject(i);
                    ConnectionConfig parsed;

                    if (major < 2)  // 兼容v1
                        parsed = parseLegacyDevice(new JsonConfig(item));
                    else
                        parsed = parseDevice(new JsonConfig(item));

                    parsed.fillDefaults();
                    result.add(parsed);
                }

                return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // v1 格式的设备项
    private static ConnectionConfig parseLegacyDevice(JsonConfig json) throws JSONException {
        // In v1 the name, address and id are plain text and only the password goes through
        // CipherUtil; encryptedCredentials is false when isEncrypt is absent.
        ConnectionConfig config = new ConnectionConfig();

        config.name = json.getString("name");
        config.userDataAddr = json.getString("address");
        config.userDataPort = json.getInt("port");
        config.username = json.getString("id");
        config.password = decryptIfNotEmpty(json.getString("password"));
        config.eventRecordsOnly = json.getBoolean("onlyEventRecords");
        config.enableRelay = json.getBoolean("useEnhancedSearch");
        config.highRes1Div = json.getBoolean("useHighres1Div");
        config.autoLogin = json.getBoolean("useAutoLogin");
        config.encryptedCredentials = json.getBooleanOr("isEncrypt", false);
        config.detailsLoaded = true;

        return config;
    }

    /**
     * Reverses toJson: every string field, the port included, is decrypted with CipherUtil before
     * use. If decryption fails, the string field becomes null and the port is parsed from null.
     */
    private static ConnectionConfig parseDevice(JsonConfig json) throws JSONException {
        ConnectionConfig config = new ConnectionConfig();

        config.name = decryptIfNotEmpty(json.getString("name"));
        config.userDataAddr = decryptIfNotEmpty(json.getString("addr"));
        config.userDataPort = DsConverter.parseInt(decryptIfNotEmpty(json.getString("port")), 0);
        config.username = decryptIfNotEmpty(json.getString("id"));
        config.password = decryptIfNotEmpty(json.getString("pw"));
        config.eventRecordsOnly = json.getBoolean("ero");
        config.enableRelay = json.getBoolean("ues");
        config.highRes1Div = json.getBoolean("uh1");
        config.autoLogin = json.getBoolean("ual");
        config.encryptedCredentials = json.getBooleanOr("enc", false);
        config.detailsLoaded = true;

        return config;
    }

    /**
     * Null or empty input becomes "" without decryption; otherwise the result is null whenever
     * CipherUtil fails.
     */
    private static String decryptIfNotEmpty(String encrypted) {
        if (encrypted != null && !encrypted.isEmpty())
            return CipherUtil.decrypt(encrypted);
        else
            return "";
    }

    /**
     * The same rule that turns null or empty input into "" is applied before the native decryption
     * call.
     */
    private static String decryptNative(String encrypted) {
        return (encrypted == null || encrypted.isEmpty() ? "" : Dra2JniLib.decryptString(encrypted));
    }

    /**
     * 从二维码中提取连接字段
     */
    public static ConnectionConfig parseQrCode(String content) {
        if (content == null || content.isEmpty()) {
            Log.w(LOG_TAG, "No QR data");
            return null;
        }

        // Splitting on commas is why toQrText replaces commas in names and URL-encodes plain
        // addresses. String.split drops trailing empty fields, so an empty name or level leaves
        // those values at their defaults.
        String[] fields = content.split(",");
        if (fields.length < 1) {
            if (LogConfig.verbose)
                Log.w(LOG_TAG, "Not support type of QR code: " + content);

            return null;
        }

        String name = null;
        String userDataAddr = null;
        String userDataPort = null, username = null, password = null;
        int encryptionLevel = 0;

        // Positions mirror toQrText. P2P carries no port field, so its port stays null and becomes
        // 0 below; any other prefix leaves the address null and is rejected.
        if (fields[0].equals("P2P")) {
            if (fields.length > 1)
                userDataAddr = fields[1];
            if (fields.length > 2)
                username = fields[2];
            if (fields.length > 3)
                password = fields[3];
            if (fields.length > 4)
                name = fields[4];
            if (fields.length > 5)
                encryptionLevel = DsConverter.parseInt(fields[5], 0);

        } else if (fields[0].equals("DDNS")) {
            if (fields.length > 1)
                userDataAddr = fields[1];
            if (fields.length > 2)
                userDataPort = fields[2];
            if (fields.length > 3)
                username = fields[3];
            if (fields.length > 4)
                password = fields[4];
            if (fields.length > 5)
                name = fields[5];
            if (fields.length > 6)
                encryptionLevel = DsConverter.parseInt(fields[6], 0);
        }

        if (userDataAddr == null) {
            if (LogConfig.verbose)
                Log.w(LOG_TAG, "Not support type of QR code: " + content);

            return null;
        }

        ConnectionConfig decoded = new ConnectionConfig();
        // Level 1 only sets the flag; level 2 or above also means the address, port and name were
        // natively encrypted.
        decoded.encryptedCredentials = (encryptionLevel > 0);

        if (encryptionLevel > 1) {
            userDataAddr = Dra2JniLib.decryptString(userDataAddr);
            // A P2P code has no port text, so its port is 0 without any native call.
            int userPort = (userDataPort == null ? 0 : DsConverter.parseInt(Dra2JniLib.decryptString(userDataPort)));

            name = Dra2JniLib.decryptString(name);
            decoded.userDataAddr = userDataAddr;
            decoded.userDataPort = userPort;

        } else {
            try {
                // Reverses the URL encoding from toQrText; if the charset name is rejected, the
                // raw address is kept.
                userDataAddr = URLDecoder.decode(userDataAddr, StandardCharsets.UTF_8.displayName());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            int userPort = DsConverter.parseInt(userDataPort, 0);

            decoded.userDataAddr = userDataAddr;
            decoded.userDataPort = userPort;
        }

        decoded.name = name;
        decoded.username = username;
        decoded.password = password;
        // Auto-login is enabled only when the code carried a non-empty username.
        decoded.autoLogin = (username != null && !username.isEmpty());
        decoded.fillDefaults();
        return decoded;
    }

    /**
     * 保存设备到本地
     *
     * @return 成功保存的设备个数
     */
    public static int saveDevices(List<ConnectionConfig> deviceList) {
        // Counts only the devices actually written; skipped duplicates are left out.
        int count = 0;
        // New devices get consecutive sort orders after the current maximum in list order; for
        // example, a maximum of 7 gives 8, 9 and so on.
        final int initCid = PlaylistStore.getMaxOrder() + 1;
        int cid = initCid;

        for (ConnectionConfig config: deviceList) {
            // 列表少于 1000 项时跳过重复的设备
            if  ((deviceList.size() < 1000) && findDuplicate(config, true) != null)
                continue;

            count++;

            config.sortOrder = cid++;
            config.detailsLoaded = true;
            config.fillDefaults();

            // 存储至数据库
            DeviceDatabase2.saveDevice(config, true);
        }

        // 重新加载列表
        PlaylistStore.loadItems();

        return count;
    }

    /**
     * 根据 HEX 代码转义字符
     */
    private static String unescapeHex(String text) {
        // Replaces \x hex sequences with characters. When the first byte is below 0x80 it is taken
        // as one ASCII character; otherwise the number of its leading 1 bits gives how many UTF-8
        // bytes to read from the same match.
        if (text == null || text.isEmpty())
            return "";

        // 匹配十六进制序列
        String[] hexSequences = InputUtils.matchGroups("(\\\\x[0-9a-fA-F]{2,})", text, false);
        if (hexSequences == null)
            return text;

        for (String group: hexSequences) {
            final int code = Integer.parseInt(group.substring(2, 4), 16);
            String character;
            int endIndex;

            if (code < 128) {
                character = String.valueOf((char)code);

            } else {
                // 按首字节高位连续的 1 的个数确定要读取的十六进制位数
                int bitCounter = 7;
                endIndex = 2;
                while (bitCounter > -1 && (code & (1 << bitCounter)) != 0) {
                    bitCounter--;
                    endIndex += 2;
                }

                // Any non-ASCII start needs at least six hex digits; 0x80 has a single leading 1
                // bit, which gives endIndex 4, and that is raised to 6 here.
                if (endIndex < 6)
                    endIndex = 6;

                // 是不完整的序列，略过
                if (group.length() < endIndex)
                    continue;

                else {
                    String hex = group.substring(2, endIndex);
                    byte[] bytes = new byte[hex.length() / 2];
                    for (int k = 0; k < bytes.length; k++)
                        bytes[k] = (byte) Integer.parseInt(hex.substring(k * 2, k * 2 + 2), 16);
                    character = new String(bytes, StandardCharsets.UTF_8);
                }
            }

            // String.replace swaps every occurrence of the match, so repeated sequences are all
            // replaced on the first pass.
            text = text.replace(group, character);
        }

        return text;
    }
}
