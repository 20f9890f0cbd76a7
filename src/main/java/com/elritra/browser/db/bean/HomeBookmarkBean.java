/*
 * greenDAO entity for a home-page bookmark tile, written as getter/setter pairs with no logic. id
 * is the auto-incremented key and stays null until the row is inserted. Every other field is a
 * stored column: serverId, serverUrl, serverName, serverImage, addTime and updateTime are strings,
 * while editState, from and sortingNum are ints.
 */
package com.elritra.browser.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * 首页书签。userWebID 为 "add" 的是加号格子；from 为 2 表示从网页添加
 */
@Entity
public class HomeBookmarkBean {
    @Id(autoincrement = true)
    private Long id;
    private String userWebID;
    private String serverId;
    private String serverUrl;
    private String serverName;
    private String serverImage;
    /**
     * editState, from and sortingNum are primitive ints, so a new bean has 0 in each until it is
     * set.
     */
    private int editState;
    /**
     * addTime and updateTime are kept as strings and are not parsed or checked here.
     */
    private String addTime;
    private String updateTime;
    private int from;
    /**
     * Two tiles with the same sortingNum are not kept apart by anything in this class; any order
     * between them is decided by the query that reads them.
     */
    private int sortingNum;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getUserWebID() { return userWebID; }

    public void setUserWebID(String userWebID) { this.userWebID = userWebID; }

    public String getServerId() { return serverId; }

    public void setServerId(String serverId) { this.serverId = serverId; }

    public String getServerUrl() { return serverUrl; }

    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }

    public String getServerName() { return serverName; }

    public void setServerName(String serverName) { this.serverName = serverName; }

    public String getServerImage() { return serverImage; }

    public void setServerImage(String serverImage) { this.serverImage = serverImage; }

    public int getEditState() { return editState; }

    public void setEditState(int editState) { this.editState = editState; }

    public String getAddTime() { return addTime; }

    public void setAddTime(String addTime) { this.addTime = addTime; }

    public String getUpdateTime() { return updateTime; }

    public void setUpdateTime(String updateTime) { this.updateTime = updateTime; }

    public int getFrom() { return from; }

    public void setFrom(int from) { this.from = from; }

    public int getSortingNum() { return sortingNum; }

    public void setSortingNum(int sortingNum) { this.sortingNum = sortingNum; }
}
