// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar): a small working
// replacement. The in-memory cookie store that PersistentCookieJar reads and fills.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

public interface CookieCache extends Iterable<Cookie> {

    /** Adds the cookies; a cookie with the same name, domain and path replaces the stored one. */
    void addAll(Collection<Cookie> cookies);
}
