/*
 * Callback interface through which SVPresenterAppModel reports presentation loading, each finished
 * download, slide starts, the end of the show and error messages.
 */
package org.selreria.svp.appmodel;

import org.selreria.svp.beans.Slide;

public interface AppModelListener {
    
    public void presentationDescriptionLoaded();
    
    public void resourceDownloaded(String resource);
    
    public void slidePlayStarted(Slide currentSlide);
    
    public void slidePlayEndReached();
    
    public void errorOccurred(String msg);
}
