/*
 * Defines the greenDAO entity that stores one blocked web ad under an auto-increment key, with its
 * domain and several string fields taken from the incoming JSON. It is a plain bean with one
 * getter and one setter per field.
 */
package com.elritra.browser.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * 用户在网页上屏蔽的广告（adblock.js 传来的 JSON）
 */
@Entity
public class WebAdBean {
    /**
     * This stays null until an insert assigns the row id.
     */
    @Id(autoincrement = true)
    private Long id;
    private String domain;
    private String tid;
    private String tn;
    private String src;
    private String href;
    /**
     * greenDAO derives the column name from this field name, so renaming it changes the stored
     * schema.
     */
    private String cotent;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getDomain() { return domain; }

    public void setDomain(String domain) { this.domain = domain; }

    public String getTid() { return tid; }

    public void setTid(String tid) { this.tid = tid; }

    public String getTn() { return tn; }

    public void setTn(String tn) { this.tn = tn; }

    public String getSrc() { return src; }

    public void setSrc(String src) { this.src = src; }

    public String getHref() { return href; }

    public void setHref(String href) { this.href = href; }

    public String getCotent() { return cotent; }

    public void setCotent(String cotent) { this.cotent = cotent; }
}
