package org.selreria.svp.ui;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * The slide area: paints the current slide's image inside its border.
 */
public class SlidePanel extends JPanel {

    private ImageIcon imageIcon;

    public void setImageIcon(ImageIcon imageIcon) {
        this.imageIcon = imageIcon;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (imageIcon != null) {
            imageIcon.paintIcon(this, g, getInsets().left, getInsets().top);
        }
    }
}
