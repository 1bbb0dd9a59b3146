package com.tellalix.cardeasemobile;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Used to root detection only, this is a blocking call.
 *
 */
public class Root
{
    private Root()
    {
        
    }

    /**
     * Checks to see if the device is rooted. When it is, all databases are deleted.
     *
     * @return true if the device has a superuser.apk present OR CanExecuteSu OR has test keys present
     */
    public static boolean isDeviceRooted(Context context)
    {
        // The checks short-circuit, so when the APK file is found, su is never executed.
        if(isSuperuserApkPresent() || canExecuteSu() || hasTestKeys())
        {
            // Databases are deleted before returning, so a true result always means stored
            // databases are already gone.
            PropertyDatabase.deleteAllDatabases(context);

            return true;
        }

        return false;
    }

    /**
     * Checks to see if the superuser.apk is present in the system path
     *
     * @return true if superuser.apk is present under system/app
     */
    private static boolean isSuperuserApkPresent()
    {
        try
        {
            File file = new File("/system/app/Superuser.apk");

            if(file.exists())
            {
                return true;
            }
        }
        catch(Exception e)
        {
        }

        return false;
    }

    /**
     * Attempts to run the "su" command
     *
     * @return true if the su command ran
     */
    private static boolean canExecuteSu()
    {
        try
        {
            // exec throws when su cannot be started, which gives false. A started process is
            // destroyed at once and its output is never read.
            Runtime.getRuntime().exec("su").destroy();

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Checks if the tags are test-keys
     *
     * @return true if the tags are test-keys
     */
    private static boolean hasTestKeys()
    {
        String tags = Build.TAGS;

        // Build.TAGS may be null, and that counts as having no test keys.
        return (((tags != null) && (tags.contains("test-keys"))));
    }
}
