/*
 * greenDAO entity for a bookmark row. id is the auto-incremented key and stays null until the row
 * is inserted. title, url, faviconUrl and saveDate are stored columns. The class is plain
 * getter/setter pairs with no logic.
 */
package com.elritra.browser.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

/**
 * 书签。saveDate 格式 "yyyy-MM-dd HH:mm:ss.SSSS"；action（"update"/"del"）只随云端请求发送，不存库
 */
@Entity
public class BookmarkBean {
    @Id(autoincrement = true)
    private Long id;
    private String title;
    private String url;
    private String faviconUrl;
    private String saveDate;
    @Transient
    private String action;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getFaviconUrl() { return faviconUrl; }

    public void setFaviconUrl(String faviconUrl) { this.faviconUrl = faviconUrl; }

    public String getSaveDate() { return saveDate; }

    public void setSaveDate(String saveDate) { this.saveDate = saveDate; }

    public String getAction() { return action; }

    public void setAction(String action) { this.action = action; }
}
