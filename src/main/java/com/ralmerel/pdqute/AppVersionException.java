package com.ralmerel.pdqute;

/**
 * update is public, so isUpdate returns whatever was last written to it.
 */
public class AppVersionException extends Exception {

    public boolean update;
/**
 * Creates a new AppVersionException.
 *
 * @param update
 *            true if user needs to update to the latest version
 */
public AppVersionException(boolean update) {
    this.update = update;
}

public boolean isUpdate() {
    return update;
}

}
