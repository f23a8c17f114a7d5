package org.selreria.svp.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Presentation entry: its name and its slides, a list of Slide in playing order.
 */
public class Presentation {
    
    private String name;
    private List slides = new ArrayList();
    
    /** Creates a new instance of Presentation with no slides */
    public Presentation(String name) {
        this.name = name;
    }
    
    public String getName() {
        return this.name;
    }
    
    public List getSlides() {
        return this.slides;
    }
}
