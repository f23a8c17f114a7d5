/*
 * Drives a slide-and-audio presentation. It downloads a presentation XML file, parses it into
 * slides, queues each slide's image and audio clip for download, and plays a slide by holding its
 * image bytes while the audio player plays its clip. loadPresentation comes first: the XML arrives
 * later through downloadComplete, and only after presentationDescriptionLoaded is sent can the
 * play and navigation methods be used, since they dereference the presentation field, which is
 * null until then. Playback waits, polling once a second, for media still downloading. When a clip
 * ends, the player callback either advances to the next slide or reports the end of the show.
 * Errors reach registered listeners as messages.
 */
package org.selreria.svp.appmodel;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.selreria.audio.AudioException;
import org.selreria.audio.AudioPlayer;
import org.selreria.audio.AudioPlayerListener;
import org.selreria.audio.mp3.jl.JLayerAudioPlayer;
import org.selreria.svp.beans.Presentation;
import org.selreria.svp.beans.Slide;
import org.selreria.svp.download.CachingDownloadManager;
import org.selreria.svp.download.DownloadListener;
import org.selreria.svp.xml.PresentationXMLParser;

public class SVPresenterAppModel implements DownloadListener,
    AudioPlayerListener {
    
    /**
     * Null until the XML download completes and parses without error.
     */
    private Presentation presentation;
    private CachingDownloadManager downloadManager;
    private AudioPlayer player;
    private String presentationXMLFile;
    private URL baseURL;
    /**
     * Limit on download failures, counted across all resources together, at which downloadFailed
     * stops re-queuing.
     */
    private int maxDownloadFailureCount = 100;
    private int downloadFailureCount = 0;
    /**
     * Once set, later failures are still counted, but no resource is re-queued.
     */
    private boolean downloadGaveUp = false;
    private String errorMessage;
    /**
     * The slide most recently passed to playSlide; navigation and auto-advance find their position
     * by calling indexOf on it.
     */
    private Slide currentSlideBeingPlayed;
    /**
     * Null when the current slide has no image.
     */
    private byte[] currentPlayImageBuffer;
    /**
     * When true, playEnded moves to the next slide after a 1.5 second pause; when false, each
     * slide just stops at the end of its clip.
     */
    private boolean autoSlideAdvance = true;
    /**
     * Set at construction, so the duration printed at the end also counts the time spent loading
     * and waiting before the first slide.
     */
    private long playStartTime = 0;
    
    /**
     * Constructor.
     * @param presentationXMLFile: Presentation xml file descriptor
     * @param baseURL: base URL for all downloads
     */
    public SVPresenterAppModel(final String presentationXMLFile,
        final URL baseURL) {
        this.presentationXMLFile = presentationXMLFile;
        this.baseURL = baseURL;
        // The model registers itself with both helpers, so download events come back through
        // downloadComplete and downloadFailed, and audio events through playEnded.
        downloadManager = new CachingDownloadManager(baseURL);
        downloadManager.addDownloadEventListener(this);
        player = new JLayerAudioPlayer();
        player.addAudioPlayerListener(this);
        playStartTime = System.currentTimeMillis();
    }
    
    public boolean isAutoSlideAdvance() {
        return autoSlideAdvance;
    }
    
    public void setAutoSlideAdvance(boolean autoSlideAdvance) {
        this.autoSlideAdvance = autoSlideAdvance;
    }
    
    public String getDownloadStatus() {
        return downloadManager.getStatusAsString();
    }
    
    public int getDownloadedResourceCount() {
        return downloadManager.getDownloadedResourceCount();
    }
    
    public int getDownloadRequestCount() {
        return downloadManager.getUniqueDownloadRequestCount();
    }
    
    public void loadPresentation() {
        // Only queues the file; parsing happens later, when downloadComplete receives this name.
        downloadManager.addResource(presentationXMLFile);
    }
    
    public void playFromBegining() throws AppModelException {
        // Throws if no presentation is loaded yet, or if it has no slides, because get(0) is
        // called on the list.
        playSlide((Slide) presentation.getSlides().get(0));
    }
    
    public void playSlide(Slide slide) throws AppModelException {
        // Set before the resources are fetched, so if a fetch throws, navigation stays positioned
        // on this slide.
        currentSlideBeingPlayed = slide;
        
        // Each lookup can block the calling thread until its resource is available; an image
        // failure throws before the audio is looked up or the image buffer is replaced.
        byte[] imageBuffer = getSlideResourceAsByteBufferIfWait(slide.getImage());
        InputStream audioClip = getSlideResourceAsStreamIfWait(slide
            .getAudioClip());
        currentPlayImageBuffer = imageBuffer;
        try {
            if (audioClip != null) {
                player.pause();
                player.setInputStream(audioClip);
                player.play();
            }
        } catch (AudioException ae) {
            setErrorMessage("Error in audio player");
        }
        fireSlidePlayStarted(slide);
    }
    
    public void pausePlay() throws AppModelException {
        try {
            player.pause();
        } catch (AudioException ex) {
            setErrorMessage("Error in audio player");
            throw new AppModelException("Error in pausing the player", ex);
        }
    }
    
    public void resumePlay() throws AppModelException {
        try {
            player.resume();
        } catch (AudioException ex) {
            setErrorMessage("Error in resuming audio player");
            throw new AppModelException("Error in resuming audio player", ex);
        }
    }
    
    /**
     * Goes back through playSlide, so the clip is fetched again from the download manager and
     * restarted.
     */
    public void replayCurrentSlide() throws AppModelException {
        pausePlay();
        playSlide(currentSlideBeingPlayed);
    }
    
    public void playPreviousSlide() throws AppModelException {
        pausePlay();
        
        // Slide does not override equals, so indexOf matches by identity; with no current slide it
        // returns -1, and nothing is played.
        int indexOfCurrentSlide = presentation.getSlides().indexOf(
            currentSlideBeingPlayed);
        if (indexOfCurrentSlide > 0) {
            playSlide((Slide) presentation.getSlides().get(
                indexOfCurrentSlide - 1));
        }
    }
    
    public void playNextSlide() throws AppModelException {
        pausePlay();
        List slideList = presentation.getSlides();
        int indexOfCurrentSlide = slideList.indexOf(currentSlideBeingPlayed);
        // With 3 slides and index 2, the check 2 < 2 fails and nothing plays. With no current
        // slide, indexOf gives -1, and -1 < 2 plays the first slide.
        if (indexOfCurrentSlide < slideList.size() - 1) {
            playSlide((Slide) slideList.get(indexOfCurrentSlide + 1));
        }
    }
    
    public void setBaseURLForDownloads(URL baseURL) {
        this.baseURL = baseURL;
        downloadManager.setBaseURL(baseURL);
    }
    
    public void setPresentationXMLFile(String xmlFile) {
        // Affects only later loadPresentation calls and the name matched in downloadComplete; a
        // presentation already loaded is kept.
        this.presentationXMLFile = xmlFile;
    }
    
    public int getMaxDownloadFailureCount() {
        return this.maxDownloadFailureCount;
    }
    
    public void setMaxDownloadFailureCount(int maxDownloadFailureCount) {
        this.maxDownloadFailureCount = maxDownloadFailureCount;
    }
    
    public Presentation getPresentation() {
        return this.presentation;
    }
    
    public byte[] getCurrentPlayImageAsByteBuffer() {
        return currentPlayImageBuffer;
    }
    
    //DownloadListener methods.
    public void downloadComplete(String resource) {
        // Only the XML file triggers parsing. Every resource, the XML included, is then announced
        // through resourceDownloaded, which for the XML comes after presentationDescriptionLoaded.
        if (resource.equals(this.presentationXMLFile)) {
            processPresentationXMLFile(resource);
        }
        
        fireResourceDownloadEvent(resource);
    }
    
    public void downloadFailed(String resource, Throwable error) {
        System.err.println("SVPAM: downloadFailed()");
        
        error.printStackTrace();
        // Listeners get this retry notice even for the failure that reaches the limit; the give-up
        // message follows it.
        setErrorMessage("Reattempting a failed download");
        downloadFailureCount++;
        if (!downloadGaveUp) {
            // With the default of 100, failures 1 to 99 are re-queued after a one-second sleep on
            // the calling thread, and the 100th gives up; a limit of 0 or less gives up on the
            // first failure.
            if (downloadFailureCount >= maxDownloadFailureCount) {
                setErrorMessage("Resource download failed.");
                downloadGaveUp = true;
                return;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                downloadManager.addResource(resource);
            }
        }
    }
    
    /**
     * Polls every second until the manager returns the stream. If nothing is downloading and the
     * resource is still missing, it re-queues it once; if the manager goes idle again without it,
     * it throws. While downloads stay in progress, it waits with no time limit.
     */
    private InputStream getSlideResourceAsStreamIfWait(String resource)
        throws AppModelException {
        if (resource == null) {
            return null;
        }
        
        boolean oneMoreTry = false;
        while (true) {
            InputStream stream = downloadManager.getResource(resource);
            if (stream != null) {
                return stream;
            } else {
                if (!downloadManager.isDownloadInProgress()) {
                    if (oneMoreTry) {
                        setErrorMessage("A resource download failed: "
                            + resource);
                        throw new AppModelException(
                            "A resource download failed");
                    } else {
                        downloadManager.addResource(resource);
                        oneMoreTry = true;
                        setErrorMessage("Last download reattempt");
                    }
                }
            }
            try {
                // The sleep also follows the re-queue, and an interrupt only cuts one sleep short;
                // the loop keeps polling.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ;// ignore
            }
        }
    }
    
    /**
     * Same wait-and-retry loop as the stream version, but it returns the resource's bytes, which
     * playSlide keeps as the current image.
     */
    private byte[] getSlideResourceAsByteBufferIfWait(String resource)
        throws AppModelException {
        if (resource == null) {
            return null;
        }
        
        boolean oneMoreTry = false;
        while (true) {
            byte[] buffer = downloadManager.getResourceAsByteBuffer(resource);
            if (buffer != null) {
                return buffer;
            } else {
                if (!downloadManager.isDownloadInProgress()) {
                    if (oneMoreTry) {
                        setErrorMessage("A resource download failed: "
                            + resource);
                        throw new AppModelException(
                            "A resource download failed");
                    } else {
                        downloadManager.addResource(resource);
                        oneMoreTry = true;
                        setErrorMessage("Last download reattempt");
                    }
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ;// ignore
            }
        }
    }
    
    private void processPresentationXMLFile(String resource) {
        
        // Slide paths in the XML are taken relative to the XML file's folder. For
        // "talks/demo/show.xml" the prefix is "talks/demo/", so "a.png" becomes
        // "talks/demo/a.png"; a name with no slash gives an empty prefix.
        int lastSlashIndex = presentationXMLFile.lastIndexOf("/");
        String presentationXMLFileBase = lastSlashIndex < 0 ? null
            : presentationXMLFile.substring(0, lastSlashIndex);
        if (presentationXMLFileBase == null) {
            presentationXMLFileBase = "";
        } else {
            presentationXMLFileBase = presentationXMLFileBase + "/";
        }
        
        try {
            this.presentation = PresentationXMLParser.parse(downloadManager
                .getResource(resource));
            //fix the slide image and audio-clip paths
            List slides = this.presentation.getSlides();
            Iterator itr = slides.iterator();
            Slide slide;
            
            while (itr.hasNext()) {
                slide = (Slide) itr.next();
                // Missing image or audio names stay null, which playSlide treats as nothing to
                // load.
                if (slide.getImage() != null) {
                    slide.setImage(presentationXMLFileBase + slide.getImage());
                }
                if (slide.getAudioClip() != null) {
                    slide.setAudioClip(presentationXMLFileBase
                        + slide.getAudioClip());
                }
            }
            
            // add slide images and audio-clips to download queue
            itr = slides.iterator();
            while (itr.hasNext()) {
                slide = (Slide) itr.next();
                // Queued in a second pass, after all paths have been prefixed, so the manager gets
                // the rewritten names; a slide's null names are passed as they are.
                downloadManager.addResource(slide.getImage());
                downloadManager.addResource(slide.getAudioClip());
            }
            
            // Sent only after all the media are queued; playSlide then waits for any that are
            // still downloading.
            firePresentationDescriptionLoadedEvent();
            
        } catch (Exception ex) {
            // On any parse failure presentation may stay null and no loaded event is sent; the
            // listeners are told through an error message instead.
            ex.printStackTrace();
            setErrorMessage("Loading presentation failed");
        }
    }
    
    public String getPresentationTitle() {
        // Fails if called before a presentation has loaded.
        return presentation.getName();
    }
    
    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered; each
     * fire method iterates over a snapshot.
     */
    private List modelListeners = new CopyOnWriteArrayList();
    
    public void addAppModelListener(AppModelListener l) {
        modelListeners.add(l);
    }
    
    public void removeAppModelListener(AppModelListener l) {
        modelListeners.remove(l);
    }
    
    private void firePresentationDescriptionLoadedEvent() {
        Iterator itr = modelListeners.iterator();
        while (itr.hasNext()) {
            AppModelListener l = (AppModelListener) itr.next();
            l.presentationDescriptionLoaded();
        }
    }
    
    private void fireResourceDownloadEvent(String resource) {
        Iterator itr = modelListeners.iterator();
        while (itr.hasNext()) {
            AppModelListener l = (AppModelListener) itr.next();
            l.resourceDownloaded(resource);
        }
    }
    
    private void fireErrorOccured(String msg) {
        Iterator itr = modelListeners.iterator();
        while (itr.hasNext()) {
            AppModelListener l = (AppModelListener) itr.next();
            l.errorOccurred(msg);
        }
    }
    
    private void fireSlidePlayStarted(Slide slide) {
        Iterator itr = modelListeners.iterator();
        while (itr.hasNext()) {
            AppModelListener l = (AppModelListener) itr.next();
            l.slidePlayStarted(slide);
        }
    }
    
    private void fireSlidePlayEndReached() {
        Iterator itr = modelListeners.iterator();
        while (itr.hasNext()) {
            AppModelListener l = (AppModelListener) itr.next();
            l.slidePlayEndReached();
        }
    }
    
    /**
     * Every message, retry notices included, reaches listeners through errorOccurred.
     */
    private void setErrorMessage(String msg) {
        this.errorMessage = msg;
        fireErrorOccured(msg);
    }
    
    //AudioPlayerListener methods.
    public void playStarted() {
    }
    
    public void playEnded() {
        // For 3 slides with index 1 playing, nextSlideIndex is 2, and 2 < 3, so playNextSlide
        // plays index 2 after 1.5 seconds. When index 2 ends, 3 < 3 fails and the end event fires.
        int nextSlideIndex = presentation.getSlides().indexOf(
            currentSlideBeingPlayed) + 1;
        if (nextSlideIndex < presentation.getSlides().size()) {
            // With auto-advance off, the end of a slide that is not the last does nothing; the
            // end-of-play event comes only after the last slide.
            if (autoSlideAdvance) {
                try {
                    try {
                        // The pause between slides runs on whichever thread delivered playEnded,
                        // blocking it.
                        Thread.sleep(1500);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    playNextSlide();
                } catch (AppModelException ex) {
                    setErrorMessage("Advancing to next slide failed");
                }
            }
        } else {
            long playEndTime = System.currentTimeMillis();
            // Whole seconds since construction, then whole minutes: 150000 ms gives "150secs / 2
            // mins."
            long playDuration = (playEndTime - playStartTime) / 1000;//in secs.
            System.out.println("Play duration: " + playDuration + "secs / "
                + (playDuration / 60) + " mins.");
            fireSlidePlayEndReached();
        }
    }
    
    public void paused() {
    }
    
    public void resumed() {
    }
}
