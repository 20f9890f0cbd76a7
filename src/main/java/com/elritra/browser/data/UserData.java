/*
 * Record of a signed-in user: the four values are set once in the constructor and afterwards only
 * read through getters. There are no setters and no checks, so any of them may be null.
 */
package com.elritra.browser.data;

/**
 * 登录用户（QQ 或微信），以 JSON 保存
 */
public class UserData {
    private String uid;
    private String iconUrl;
    private String nickName;
    private String platform;

    public UserData(String uid, String iconUrl, String nickName, String platform) {
        this.uid = uid;
        this.iconUrl = iconUrl;
        this.nickName = nickName;
        this.platform = platform;
    }

    public String getUid() { return uid; }

    public String getIconUrl() { return iconUrl; }

    public String getNickName() { return nickName; }

    public String getPlatform() { return platform; }
}
