/*
 * Holds one DAO per entity for a single session, each built from its own copy of the master's
 * config. The constructor clones each config, sets up its identity scope and builds the DAO with
 * this session. It then registers the DAO under its entity class, so the base session can route
 * generic calls by class. The getters return these same instances for the life of the session.
 */
package com.elritra.browser.db.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.elritra.browser.db.bean.BookmarkBean;
import com.elritra.browser.db.bean.DownloadFileBean;
import com.elritra.browser.db.bean.HomeBookmarkBean;
import com.elritra.browser.db.bean.SearchBean;
import com.elritra.browser.db.bean.WebAdBean;
import com.elritra.browser.db.bean.WebHistoryBean;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final BookmarkBeanDao bookmarkBeanDao;
    private final DownloadFileBeanDao downloadFileBeanDao;
    private final HomeBookmarkBeanDao homeBookmarkBeanDao;
    private final SearchBeanDao searchBeanDao;
    private final WebAdBeanDao webAdBeanDao;
    private final WebHistoryBeanDao webHistoryBeanDao;

    /**
     * The given type applies to every DAO in this session.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The DAOs must be built before the registerDao calls below, which map each entity class
        // to its instance.
        bookmarkBeanDao = new BookmarkBeanDao(config(daoConfigMap, BookmarkBeanDao.class, type), this);
        downloadFileBeanDao = new DownloadFileBeanDao(config(daoConfigMap, DownloadFileBeanDao.class, type), this);
        homeBookmarkBeanDao = new HomeBookmarkBeanDao(config(daoConfigMap, HomeBookmarkBeanDao.class, type), this);
        searchBeanDao = new SearchBeanDao(config(daoConfigMap, SearchBeanDao.class, type), this);
        webAdBeanDao = new WebAdBeanDao(config(daoConfigMap, WebAdBeanDao.class, type), this);
        webHistoryBeanDao = new WebHistoryBeanDao(config(daoConfigMap, WebHistoryBeanDao.class, type), this);

        registerDao(BookmarkBean.class, bookmarkBeanDao);
        registerDao(DownloadFileBean.class, downloadFileBeanDao);
        registerDao(HomeBookmarkBean.class, homeBookmarkBeanDao);
        registerDao(SearchBean.class, searchBeanDao);
        registerDao(WebAdBean.class, webAdBeanDao);
        registerDao(WebHistoryBean.class, webHistoryBeanDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning keeps each session's identity cache separate, because sharing the master's
        // config would share one cache across sessions. A DAO class missing from the map gives
        // null here, and the clone call then throws.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // The type picks the cache kind. For example, Session keeps fetched entities by key, while
        // None keeps none.
        config.initIdentityScope(type);
        return config;
    }

    public BookmarkBeanDao getBookmarkBeanDao() {
        return bookmarkBeanDao;
    }

    public DownloadFileBeanDao getDownloadFileBeanDao() {
        return downloadFileBeanDao;
    }

    public HomeBookmarkBeanDao getHomeBookmarkBeanDao() {
        return homeBookmarkBeanDao;
    }

    public SearchBeanDao getSearchBeanDao() {
        return searchBeanDao;
    }

    public WebAdBeanDao getWebAdBeanDao() {
        return webAdBeanDao;
    }

    public WebHistoryBeanDao getWebHistoryBeanDao() {
        return webHistoryBeanDao;
    }

}
