/*
 * Holds a parsed news category response: a status code, a message, and a list of categories that
 * each carry an English and a Chinese name.
 */
package com.elritra.browser.db.bean;

import java.util.List;

/**
 * 新闻分类，returnCode 为 10000 时成功
 */
public class NewsCategoryBean {
    /**
     * This stays 0 when never assigned, so an unfilled object does not read as the success code
     * 10000.
     */
    private int returnCode;
    private String msg;
    private List<CategoryListBean> categoryList;

    public int getReturnCode() { return returnCode; }

    public String getMsg() { return msg; }

    public List<CategoryListBean> getCategoryList() { return categoryList; }

    public static class CategoryListBean {
        private String nameEN;
        private String nameCN;

        public String getNameEN() { return nameEN; }

        public String getNameCN() { return nameCN; }
    }
}
