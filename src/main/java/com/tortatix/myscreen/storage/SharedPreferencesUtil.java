/*
 * Stores app settings and user fields as key/value pairs in one private SharedPreferences file
 * named "screenRecorder", through a singleton. getInstance must first be called with a non-null
 * context to open the file and its single shared Editor; after that every save method puts one
 * value and commits at once, and every getter reads with a fixed default. Search history and
 * chosen package names are kept as single strings joined by "##". Search history is deduplicated,
 * newest first and trimmed; package names are appended with a whole-entry duplicate check.
 */
package com.tortatix.myscreen.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.androidplus.util.StringUtil;

/**
 * @description 保存一些需要保存到本地的数据
 */

public class SharedPreferencesUtil {


    private static final String TAG = "SharedPreferencesUtil";

    /**
     * Static fields initialise in textual order, so this constructor runs while mContext is still
     * null and opens nothing; the file is opened only in getInstance.
     */
    private static SharedPreferencesUtil spUtil = new SharedPreferencesUtil();
    private static SharedPreferences saveInfo;
    /**
     * A single Editor is reused by every save method; each method commits right after its put, so
     * no pending change is carried into another call.
     */
    private static SharedPreferences.Editor saveEditor;
    /**
     * Replaced on every getInstance call, but the preferences are opened only by the first call
     * that passes a non-null context.
     */
    private static Context mContext;

    private static final String SP_SAVE_SELECTED_PACKAGEINFO = "sp_selectedpackageinfo";//包名
    private final String FIRST_USE = "first_use";//是否是首次进入
    private final String DEFINITION = "Definition";//清晰度设置
    private final String BITRATE = "Bitrate";//码率设置
    private final String MACSTATE = "macstate";//声音来源
    private final String WIFISTATE = "wifistate";//服从网络
    private final String IS_WINDOW_OPEN = "is_window_open";//进入闪屏窗口
    private final String USER_NAME = "userName";//用户昵称
    private final String PASSWORD = "password";//用户密码
    private final String USER_TOKEN = "token";//用户token
    private final String USER_ICON = "user_icon";//用户头像
    private final String USER_ID = "user_id";//用户id
    private final String USER_GENDER = "gender";//用户性别
    private final String USER_MAIL = "mail";//用户邮箱
    private final String USER_PHONE = "phone";//用户电话
    private final String PACKAGE = "package";//用户游戏包名
    private final String SEARCH_HISTORY = "searchHistory";//用户搜索历史
    private final String SHORTCUT_VERSION = "shortcut_version";//快捷方式版本号
    private final String USER_LEVEL = "userLevel";//用户等级
    private final String USER_CURRENT_SCORE = "userCurrentScore";//用户当前积分
    private final String USER_NEED_SCORE = "userNeedScore";//用户升级所需积分
    private final String USER_BATTERY = "userBattery";//用户猪脚爵时间
    private final String USER_GROUP = "userGroup";//用户军团名称
    private final String USER_S_COIN_COUNT = "userSCoinCount";//用户S币数目

    /**
     * Returns the same instance every time. Until one call has passed a non-null context, saveInfo
     * and saveEditor stay null and every save or get method would fail.
     */
    public static SharedPreferencesUtil getInstance(Context context) {
        mContext = context;
        if (saveInfo == null && mContext != null) {
            saveInfo = mContext.getSharedPreferences("screenRecorder", Context.MODE_PRIVATE);
            saveEditor = saveInfo.edit();
        }
        return spUtil;
    }

    private SharedPreferencesUtil() {
        if (mContext != null) {
            saveInfo = mContext.getSharedPreferences("screenRecorder", Context.MODE_PRIVATE);
            saveEditor = saveInfo.edit();
        }
    }

    public void saveFirstUse(boolean firstUse) {
        saveEditor.putBoolean(FIRST_USE, firstUse);
        // commit writes synchronously on the calling thread; its boolean result is ignored here
        // and in every other save method.
        saveEditor.commit();
    }

    public boolean getFirstUse() {
        // Defaults to true, so a fresh install reads as first use until saveFirstUse(false) is
        // called.
        return saveInfo.getBoolean(FIRST_USE, true);
    }

    public void saveDefinition(int definition) {
        saveEditor.putInt(DEFINITION, definition);
        saveEditor.commit();
    }

    public int getDefinition() {
        return saveInfo.getInt(DEFINITION, 1);
    }

    public void saveBitrate(int bitrate) {
        saveEditor.putInt(BITRATE, bitrate);
        saveEditor.commit();
    }

    public int getBitrate() {
        // Default bitrate when none has been saved: 2000000.
        return saveInfo.getInt(BITRATE, 2000000);
    }

    public void saveMacState(boolean isOpen) {
        saveEditor.putBoolean(MACSTATE, isOpen);
        saveEditor.commit();
    }

    public boolean getMacState() {
        return saveInfo.getBoolean(MACSTATE, true);
    }

    public void saveWIFIState(boolean isOpen) {
        saveEditor.putBoolean(WIFISTATE, isOpen);
        saveEditor.commit();
    }

    public boolean getWIFIState() {
        return saveInfo.getBoolean(WIFISTATE, true);
    }

    public void saveIsWindowOpen(boolean isOpen) {
        saveEditor.putBoolean(IS_WINDOW_OPEN, isOpen);
        saveEditor.commit();
    }

    public boolean IsWindowOpen() {
        // Defaults to false, unlike the other boolean settings above, which default to true.
        return saveInfo.getBoolean(IS_WINDOW_OPEN, false);
    }

    public void saveSelectedPackageInfo(String list) {
        saveEditor.putString(SP_SAVE_SELECTED_PACKAGEINFO, list);
        saveEditor.commit();
    }

    public String getSelectedPackageInfo() {
        return saveInfo.getString(SP_SAVE_SELECTED_PACKAGEINFO, "");
    }

    /**
     * 保存用户名
     *
     * @param userName
     */
    public void saveUserName(String userName) {
        saveEditor.putString(USER_NAME, userName);
        saveEditor.commit();
    }

    /**
     * 获取用户名
     *
     * @return
     */
    public String getUserName() {
        String name = saveInfo.getString(USER_NAME, "");
        return name;
    }

    public void setShortcutVerison(int code) {
        saveEditor.putInt(SHORTCUT_VERSION, code);
        saveEditor.commit();
    }

    public int getShortcutVerison() {
        int code = saveInfo.getInt(SHORTCUT_VERSION, 0);
        return code;
    }

    /**
     * 清除密码
     */
    public void clearPassword() {
        // Removes only the password key, leaving the name, token and other user fields in place.
        saveEditor.remove(PASSWORD);
        saveEditor.commit();
    }

    /**
     * 清除用户信息
     */
    public void clearAllData() {
        // clear() empties the whole "screenRecorder" file, settings such as bitrate and first use
        // included, not only user fields.
        if (saveEditor != null) {
            saveEditor.clear().commit();
        }
    }

    /**
     * 保存用户token
     *
     * @param token
     */
    public void saveToken(String token) {
        saveEditor.putString(USER_TOKEN, token);
        saveEditor.commit();
    }

    /**
     * 获取用户token
     *
     * @return
     */
    public String getToken() {
        // Token, icon, id, gender and package default to null, while the other string getters
        // default to "".
        String token = saveInfo.getString(USER_TOKEN, null);
        return token;
    }

    /**
     * 清除用户token
     */
    public void clearToken() {
        saveEditor.remove(USER_TOKEN);
        saveEditor.commit();
    }

    /**
     * 保存用户头像地址
     *
     * @param userIcon
     */
    public void saveUserIcon(String userIcon) {
        saveEditor.putString(USER_ICON, userIcon);
        saveEditor.commit();
    }

    public String getUserIcon() {
        String userIcon = saveInfo.getString(USER_ICON, null);
        return userIcon;
    }

    /**
     * 保存用户Id
     *
     * @param userId
     */
    public void saveUserId(String userId) {
        saveEditor.putString(USER_ID, userId);
        saveEditor.commit();
    }

    public String getUserId() {
        String userId = saveInfo.getString(USER_ID, null);
        return userId;
    }

    /**
     * 保存用户性别
     *
     * @param gender
     */
    public void saveUserGender(String gender) {
        saveEditor.putString(USER_GENDER, gender);
        saveEditor.commit();
    }

    public String getUserGender() {
        String gender = saveInfo.getString(USER_GENDER, null);
        return gender;
    }

    /**
     * 保存S币数目
     *
     * @param sCoinCount
     */
    public void saveSCoin(int sCoinCount) {
        saveEditor.putInt(USER_S_COIN_COUNT, sCoinCount);
        saveEditor.commit();
    }

    public int getSCoinCount() {
        int count = saveInfo.getInt(USER_S_COIN_COUNT, 0);
        return count;
    }

    /**
     * 保存历史记录
     *
     * @param key
     */
    public void saveSearchHistory(String key) {

        // Stored as "newest##...##oldest"; for example "b##a" holds two keys with "b" the newest.
        String myHistory = saveInfo.getString(SEARCH_HISTORY, "");
        if (StringUtil.isNullOrEmpty(myHistory)) {
            myHistory = key;
        } else {
            // Matching is on whole entries. A key already present leaves the string unchanged and
            // is not moved to the front: saving "a" into "b##a" keeps "b##a", while saving "c"
            // gives "c##b##a".
            String[] temp = myHistory.split("##");
            if (temp != null && temp.length > 0) {
                boolean comflag = true;
                for (int i = 0; i < temp.length; i++) {
                    if (key.equals(temp[i])) {
                        comflag = false;
                    }
                }

                if (comflag) {
                    myHistory = key + "##" + myHistory;
                }
            } else {
                myHistory = key + "##" + myHistory;
            }

        }

        // Keep at most 10 entries, dropping the oldest
        String listlength[] = myHistory.split("##");
        if (listlength.length > 10) {
            // Cutting at the last separator removes exactly one entry, the oldest. For example, 11
            // entries "k11##...##k1" lose "k1" and keep 10.
            int tempPos = myHistory.lastIndexOf("##");

            myHistory = myHistory.substring(0, tempPos);
        }

        saveEditor.putString(SEARCH_HISTORY, myHistory);
        saveEditor.commit();
    }

    /**
     * 获取历史记录
     *
     * @return
     */
    public String getSearchHistory() {
        String key = saveInfo.getString(SEARCH_HISTORY, "");
        return key;
    }

    /**
     * 保存已选择过的包名
     *
     * @param packageName
     */
    public void savePackage(String packageName) {
        // getPackage returns null before the first save; isNullOrEmpty treats that the same as an
        // empty string.
        String pck = getPackage();
        String backage;
        if (!StringUtil.isNullOrEmpty(pck)) {
            // A name counts as present only as a whole entry. For example, "com.a##com.b" plus
            // "com.c" gives "com.a##com.b##com.c".
            if (!("##" + pck + "##").contains("##" + packageName + "##")) {
                backage = pck + "##" + packageName;
            } else {
                backage = pck;
            }
        } else {
            backage = packageName;
        }
        saveEditor.putString(PACKAGE, backage);
        saveEditor.commit();
    }

    /**
     * 获取已选择过的包名
     *
     * @return
     */
    public String getPackage() {
        // Entries are joined by "##" in the order first chosen, oldest first, the opposite order
        // to search history.
        String packageName = saveInfo.getString(PACKAGE, null);
        return packageName;
    }

    /**
     * 保存用户等级
     *
     * @param userLevel
     */
    public void saveUserLevel(String userLevel) {
        saveEditor.putString(USER_LEVEL, userLevel);
        saveEditor.commit();
    }

    /**
     * 获取用户等级
     *
     * @return
     */
    public String getUserLevel() {
        String userLevel = saveInfo.getString(USER_LEVEL, "");
        return userLevel;
    }

    /**
     * 保存用户当前积分
     *
     * @param userCurrentScore
     */
    public void saveUserCurrentScore(String userCurrentScore) {
        // Scores, level, battery and group are stored as strings, and their getters return "" when
        // the value is unset.
        saveEditor.putString(USER_CURRENT_SCORE, userCurrentScore);
        saveEditor.commit();
    }

    /**
     * 获取用户当前积分
     *
     * @return
     */
    public String getUserCurrentScore() {
        String userCurrentScore = saveInfo.getString(USER_CURRENT_SCORE, "");
        return userCurrentScore;
    }

    /**
     * 保存用户升级到下一级所需积分
     *
     * @param userNeedScore
     */
    public void saveUserNeedScore(String userNeedScore) {
        saveEditor.putString(USER_NEED_SCORE, userNeedScore);
        saveEditor.commit();
    }

    /**
     * 获取用户升级到下一级所需积分
     *
     * @return
     */
    public String getUserNeedScore() {
        String userNeedScore = saveInfo.getString(USER_NEED_SCORE, "");
        return userNeedScore;
    }

    /**
     * 保存用户猪脚爵时间
     *
     * @param userBattery
     */
    public void saveUserBattery(String userBattery) {
        saveEditor.putString(USER_BATTERY, userBattery);
        saveEditor.commit();
    }

    /**
     * 获取用户猪脚爵时间
     *
     * @return
     */
    public String getUserBattery() {
        String userBattery = saveInfo.getString(USER_BATTERY, "");
        return userBattery;
    }

    /**
     * 保存用户军团名称
     *
     * @param userGroup
     */
    public void saveUserGroup(String userGroup) {
        saveEditor.putString(USER_GROUP, userGroup);
        saveEditor.commit();
    }

    /**
     * 获取用户军团名称
     *
     * @return
     */
    public String getUserGroup() {
        String userGroup = saveInfo.getString(USER_GROUP, "");
        return userGroup;
    }
}
