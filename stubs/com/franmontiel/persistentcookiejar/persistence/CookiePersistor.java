// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar): a small working
// replacement. Where PersistentCookieJar keeps the cookies that outlive the process.
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

public interface CookiePersistor {

    List<Cookie> loadAll();

    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);
}
