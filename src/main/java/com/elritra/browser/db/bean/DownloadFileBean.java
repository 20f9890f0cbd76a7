/*
 * greenDAO entity for one download task, written as plain getter/setter pairs with no logic. id is
 * the auto-incremented key and stays null until the row is inserted. All other fields are stored
 * columns, so a task's path, state and sizes persist across app restarts.
 */
package com.elritra.browser.db.bean;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * 下载任务。state 为 DownloadFileBeanState 的 ordinal
 */
@Entity
public class DownloadFileBean {
    @Id(autoincrement = true)
    private Long id;
    private String url;
    private String downloadName;
    private String thumbnail;
    private String localPath;
    /**
     * Saved as an int ordinal, so reordering the state enum would change what rows already stored
     * mean.
     */
    private int state;
    private long createDateTimeStamp;
    /**
     * currentSize and totalSize are primitive longs, so a new bean starts with both at 0 until
     * values are set.
     */
    private long currentSize;
    private long totalSize;

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getDownloadName() { return downloadName; }

    public void setDownloadName(String downloadName) { this.downloadName = downloadName; }

    public String getThumbnail() { return thumbnail; }

    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public String getLocalPath() { return localPath; }

    public void setLocalPath(String localPath) { this.localPath = localPath; }

    public int getState() { return state; }

    public void setState(int state) { this.state = state; }

    public long getCreateDateTimeStamp() { return createDateTimeStamp; }

    public void setCreateDateTimeStamp(long createDateTimeStamp) { this.createDateTimeStamp = createDateTimeStamp; }

    public long getCurrentSize() { return currentSize; }

    public void setCurrentSize(long currentSize) { this.currentSize = currentSize; }

    public long getTotalSize() { return totalSize; }

    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
}
