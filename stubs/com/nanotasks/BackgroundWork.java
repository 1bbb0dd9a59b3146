// Stand-in for the nanotasks library (not served by a registry): the work a task runs off the main thread.
package com.nanotasks;

public interface BackgroundWork<T> {
    T doInBackground() throws Exception;
}
