package org.selreria.svp.download;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * DownloadManager dowloads the resources from the presentation server
 * and keeps a local cache of the same.Download is in background.
 */
public class CachingDownloadManager
{

    /** Cache resources */
    private Map downloadedStreams;

    /** The url of the server fro where the presentation has to be downloaded */
    private URL baseURL;

    /** The resources that needs to be downloaded(by name) */
    private List toDownload;

    /** The thread that call the download mechanism */
    private Thread downloadThread;

    /** To keep track of the unique downlaod requests.
     * Used to skip repeated download requests. */
    private Set uniqueDownloadRequests;

    /** The requests whose last download failed; these are fetched again when added again. */
    private Set failedDownloadRequests;

    /**
     * Counts every non-null addResource call, duplicates included, so it can exceed the size of
     * uniqueDownloadRequests.
     */
    private int addedResourceCount;

    /** This is true when the download is inprogress and will be false otherwise */
    private boolean downloadInProgress;

    /** Creates a new instance of DownloadManager */
    public CachingDownloadManager(URL baseURLOfResources)
    {
        // we use synchronized versions of lists as the download can be
        // asynchronous.
        this.baseURL = baseURLOfResources;
        this.downloadedStreams = Collections.synchronizedMap(new HashMap());
        this.toDownload = Collections.synchronizedList(new ArrayList());
        this.uniqueDownloadRequests = new HashSet();
        this.failedDownloadRequests = Collections.synchronizedSet(new HashSet());
        // The worker loops for the life of the manager. It waits on this Thread object as a
        // monitor, and addResource notifies on the same object.
        this.downloadThread = new Thread(new Runnable()
        {

            public void run()
            {
                while(true)
                {
                    synchronized(downloadThread)
                    {
                        // The empty check runs while holding the monitor. A notify from
                        // addResource therefore cannot slip in between this check and wait().
                        // After a wake-up with nothing queued, the loop goes round with an empty
                        // batch and comes back here.
                        if(toDownload.size() == 0)
                        {
                            try
                            {
                                downloadInProgress = false;  //idle state
                                downloadThread.wait();
                            }
                            catch (InterruptedException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                    downloadInProgress = true;
                    //temp array to avoid concurrent access exceptions
                    List tmpListToDownload = new ArrayList();

                    // Drains the queue into a local batch in one step against addResource, so the
                    // network reads below don't touch the shared list. Names queued later go into
                    // the next batch.
                    synchronized(toDownload)
                    {
                        tmpListToDownload.addAll(toDownload);
                        toDownload.clear();
                    }
                    Iterator itr = tmpListToDownload.iterator();
                    while(itr.hasNext())
                    {
                        String resource = null;
                        InputStream is = null;
                        try
                        {
                            resource = (String) itr.next();
                            // A name already cached is skipped without firing any event.
                            if(downloadedStreams.get(resource) != null)
                            {
                                continue;
                            }
                            //only keeping un downloaded resources in cache
                            System.err.println("CDM: run(): " + resource);

                            // Resolved against baseURL using java.net.URL rules, so an absolute
                            // URL in the name replaces the base.
                            URL downloadURL = new URL(baseURL,resource);   //Figures out the location to download from
                            is = downloadURL.openStream();
                            //temporary buffer to read the data from the
                            //URL
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            byte buffer[] = new byte[1024];
                            int bytes = 0;

                            // The whole resource is held in memory, copied in chunks of up to 1024
                            // bytes.
                            while((bytes = is.read(buffer)) != -1)
                            {
                                os.write(buffer, 0, bytes);

                            }
                            byte[] fullDataBuffer = os.toByteArray();

                            // Cached before the event fires, so a listener can read the data
                            // through getResource from inside downloadComplete.
                            downloadedStreams.put(resource, fullDataBuffer);
                            fireDownloadComplete(resource);

                        }
                        catch(Exception ex)
                        {
                            // Any exception ends up here, including a malformed URL. The name
                            // stays in uniqueDownloadRequests and is not re-queued; a later
                            // addResource of the same name retries it.
                            failedDownloadRequests.add(resource);
                            fireDownloadFailed(resource, ex);
                        }
                        finally
                        {
                            if(is != null)
                            {
                                try
                                {
                                    is.close();
                                }
                                catch(Exception ignore)
                                {
                                }
                            }
                        }
                    }
                }
            }
        });
        // A daemon thread, so the endlessly waiting worker never keeps the JVM alive.
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    /** Return the cound of unique download requests
     * @return The number of unique download requests.
     */
    public int getUniqueDownloadRequestCount()
    {
        // Includes requests that are still pending or have failed.
        return uniqueDownloadRequests.size();
    }

    public int getDownloadedResourceCount()
    {
        // Counts only successful downloads.
        return downloadedStreams.size();
    }

    /** Will be true if the download is in progress.
     * It will be false Otherwise. */
    public boolean isDownloadInProgress()
    {
        return downloadInProgress;
    }

    /** Resources added from now on are resolved against this URL. */
    public void setBaseURL(URL baseURL)
    {
        this.baseURL = baseURL;
    }

    /**
     * Return the status of downloads.
     */
    public String getStatusAsString()
    {
        // For example "3/5": three cached out of five distinct names requested. Failed names never
        // reach the first number.
        return downloadedStreams.size() + "/" + uniqueDownloadRequests.size();
    }

    /**
     * add resources here like images/multimedia file to be downloaded
     * @param resource The file name or path of this resource
     */
    public void addResource(String resource)
    {
        System.out.println("CDM: addResource(): "+resource);
        if(resource == null)
        {
            return;
        }
        addedResourceCount++;
        // A name is queued the first time it is seen, and again after its download failed. If the
        // worker is busy rather than waiting, the notify does nothing and the name is picked up by
        // the next batch.
        if(uniqueDownloadRequests.add(resource) || failedDownloadRequests.remove(resource))
        {
            toDownload.add(resource);
            synchronized(downloadThread)
            {
                downloadThread.notify();
            }
        }
    }

    /** Fetches required data stream for a given resource.If the resource is
     * not present for some reason then you may get null */

    public InputStream getResource(String resource)
    {
        // Null covers names that were never requested, are still pending, or failed; the caller
        // cannot tell these apart.
        Object buffer = downloadedStreams.get(resource);
        if (buffer == null)
        {
            return null;
        }
        // Each call gives a new stream that starts at byte 0 of the same cached array.
        return new ByteArrayInputStream((byte[]) buffer);
    }

    public byte[] getResourceAsByteBuffer(String resource)
    {
        // Returns the cached array itself, so changes made by the caller show up in later
        // getResource results.
        return (byte[]) downloadedStreams.get(resource);
    }

    /**
     * Event related Stuff
     */
    private List eventListeners = new CopyOnWriteArrayList();

    public void addDownloadEventListener(DownloadListener l)
    {
        eventListeners.add(l);
    }

    public void removeDownloadEventListener(DownloadListener l)
    {
        eventListeners.remove(l);
    }

    private void fireDownloadComplete(String resource)
    {
        final String thisResource = resource;

        // Each event gets its own new thread. A slow listener therefore doesn't stall downloading,
        // but listeners may see events in a different order than the downloads finished.
        Thread t = new Thread(new Runnable()
        {

            public void run()
            {
                Iterator itr = eventListeners.iterator();
                while (itr.hasNext())
                {
                    DownloadListener l = (DownloadListener) itr.next();
                    l.downloadComplete(thisResource);
                }
            }
        });
        t.start();
    }

    private void fireDownloadFailed(String resource, Throwable error)
    {
        final String thisResource = resource;
        final Throwable thisError = error;

        Thread t = new Thread(new Runnable()
        {

            public void run()
            {
                Iterator itr = eventListeners.iterator();
                while (itr.hasNext())
                {
                    DownloadListener l = (DownloadListener) itr.next();
                    l.downloadFailed(thisResource, thisError);
                }
            }
        });
        t.start();
    }
}
