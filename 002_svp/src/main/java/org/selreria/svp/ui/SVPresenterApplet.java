/*
 * Applet entry point that sets the cross-platform look and feel and builds the presenter panel on
 * the event thread. If the page supplies a description file, it then creates the app model for
 * that file and starts the presentation. The panel keeps its preferred size, centred in an area
 * that prefers 1026 by 666.
 */
package org.selreria.svp.ui;

import java.awt.EventQueue;

import javax.swing.JApplet;
import javax.swing.UIManager;
import javax.swing.border.SoftBevelBorder;

import org.jdesktop.layout.GroupLayout;
import org.selreria.svp.appmodel.SVPresenterAppModel;

public class SVPresenterApplet extends JApplet {

    private SVPresenterPanel mainUI;

    public void init() {
        try {
            // A failure here is ignored and the default look and feel stays.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }

        try {
            // invokeAndWait blocks until initComponents has run, so mainUI is assigned before it
            // is used below.
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    initComponents();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String presenterXMLFile = getParameter("descriptionFile");

        // Without the parameter, the empty panel is shown and nothing starts.
        if (presenterXMLFile != null) {
            SVPresenterAppModel appModel = new SVPresenterAppModel(presenterXMLFile, getDocumentBase());
            mainUI.setAppModel(appModel);
            mainUI.startPresentation();
        }

    }

    private void initComponents() {
        mainUI = new SVPresenterPanel();
        mainUI.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // On each axis a gap preferring 1026 (666 vertically) runs alongside the panel, which sits
        // at its preferred size between two stretchable zero-width gaps that centre it.
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 1026, Short.MAX_VALUE).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(0, 0, Short.MAX_VALUE).add(mainUI, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(0, 0, Short.MAX_VALUE))));
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 666, Short.MAX_VALUE).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(0, 0, Short.MAX_VALUE).add(mainUI, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(0, 0, Short.MAX_VALUE))));
    }
}
