/*
 * Defines the greenDAO entity for one browsing history entry: an auto-increment key, an ID string,
 * the encoded title, the URL, the favicon URL, two date strings and a visit count. The dates are
 * stored as fixed-width text, so sorting the strings gives the same order as sorting by time.
 */
package com.elritra.browser.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

/**
 * 浏览历史。title 为 UTF-8 URL 编码；browseDate 格式 "yyyy-MM-dd HH:mm:ss.SSSS"，classDate "yyyy-MM-dd"；action 只随云端请求发送，不存库
 */
@Entity
public class WebHistoryBean {
    /**
     * This stays null until the DAO writes back the inserted row id.
     */
    @Id(autoincrement = true)
    private Long id;
    private String historicalID;
    private String title;
    private String url;
    private String faviconUrl;
    private String browseDate;
    /**
     * This is the day-only form of browseDate, so entries from the same day share one value and
     * can be grouped by it.
     */
    private String classDate;
    /**
     * Because the type is a primitive int, the count is 0 rather than null when never set.
     */
    private int browseNum;
    @Transient
    private String action;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getHistoricalID() { return historicalID; }

    public void setHistoricalID(String historicalID) { this.historicalID = historicalID; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getFaviconUrl() { return faviconUrl; }

    public void setFaviconUrl(String faviconUrl) { this.faviconUrl = faviconUrl; }

    public String getBrowseDate() { return browseDate; }

    public void setBrowseDate(String browseDate) { this.browseDate = browseDate; }

    public String getClassDate() { return classDate; }

    public void setClassDate(String classDate) { this.classDate = classDate; }

    public int getBrowseNum() { return browseNum; }

    public void setBrowseNum(int browseNum) { this.browseNum = browseNum; }

    public String getAction() { return action; }

    public void setAction(String action) { this.action = action; }
}
