/*
 * Defines the greenDAO entity for one saved search: an auto-increment key, the keyword text and a
 * millisecond timestamp, mapped to its table by SearchBeanDao.
 */
package com.elritra.browser.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * 搜索记录，timestamp 为 System.currentTimeMillis()
 */
@Entity
public class SearchBean {
    /**
     * This is a boxed Long, so it can be null before insert, when the DAO fills it from the new
     * row id.
     */
    @Id(autoincrement = true)
    private Long id;
    private String keyword;
    private long timestamp;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getKeyword() { return keyword; }

    public void setKeyword(String keyword) { this.keyword = keyword; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
