/*
 * Callbacks told when a named resource finishes or fails downloading.
 */
package org.selreria.svp.download;

public interface DownloadListener
{
    public void downloadComplete(String resource);
    public void downloadFailed(String resource, Throwable ex);
}
