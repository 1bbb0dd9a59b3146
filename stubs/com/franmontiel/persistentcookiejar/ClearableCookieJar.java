// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar): a small working
// replacement that keeps OkHttp 3 cookies in SharedPreferences. The cookie jar type PDQuteApi holds.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
