/*
 * Holds one slide's name, number and the names of its image and audio-clip resources.
 * SVPresenterAppModel prefixes the two resource names with the presentation file's folder and
 * queues them for download.
 */
package org.selreria.svp.beans;

public class Slide {
    
    private String name;
    /**
     * Null means the slide has no image, and playSlide then sets the current image buffer to null.
     */
    private String image;
    private String audioClip;
    /**
     * Stays 0 unless setSlideNo is called; the three-argument constructor does not set it.
     */
    private int slideNo;
    
    public Slide() {
    }
    
    /** Creates a new instance of Slide */
    public Slide(String name, String image, String audioClip) {
        this.name = name;
        this.image = image;
        this.audioClip = audioClip;
    }
    
    public int getSlideNo() {
        return this.slideNo;
    }
    
    public void setSlideNo(int slideNo) {
        this.slideNo = slideNo;
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getImage() {
        return this.image;
    }
    
    public void setImage(String image) {
        this.image = image;
    }
    
    public String getAudioClip() {
        return this.audioClip;
    }
    
    public void setAudioClip(String audioClip) {
        this.audioClip = audioClip;
    }
    
    public String toString() {
        // For example, slide 3 named Intro gives "3: Intro".
        return this.slideNo + ": " + name;
    }
}
