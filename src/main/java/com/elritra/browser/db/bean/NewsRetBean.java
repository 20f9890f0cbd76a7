/*
 * Carries one page of news results: a status code and message, two paging keys, and a list of
 * items. Each item holds its title, source, link, row key, several string flags and a nested list
 * of image paths. The class has only getters, so nothing in it changes the values once they are
 * set.
 */
package com.elritra.browser.db.bean;

import java.util.List;

/**
 * 一页新闻，returnCode 为 10000 时成功；newkey/endKey 用于刷新和加载更多
 */
public class NewsRetBean {
    private int returnCode;
    private String msg;
    private String newkey;
    private String endKey;
    private List<NewsListBean> newsList;

    public int getReturnCode() { return returnCode; }

    public String getMsg() { return msg; }

    public String getNewkey() { return newkey; }

    public String getEndKey() { return endKey; }

    public List<NewsListBean> getNewsList() { return newsList; }

    public static class NewsListBean {
        private String title;
        private String source;
        private String originalUrl;
        private String rowKey;
        // "1" 为是
        private String hotNews;
        /**
         * This is held as a String, not a boolean, so callers compare its text, and a missing
         * value leaves it null.
         */
        private String videoNews;
        private String recommondNews;
        /**
         * Each entry wraps one image path, and the list itself is null when never assigned.
         */
        private List<ImagesListBean> imagesList;

        public String getTitle() { return title; }

        public String getSource() { return source; }

        public String getOriginalUrl() { return originalUrl; }

        public String getRowKey() { return rowKey; }

        public String getHotNews() { return hotNews; }

        public String getVideoNews() { return videoNews; }

        public String getRecommondNews() { return recommondNews; }

        public List<ImagesListBean> getImagesList() { return imagesList; }

        public static class ImagesListBean {
            private String imgPath;

            public String getImgPath() { return imgPath; }
        }
    }
}
