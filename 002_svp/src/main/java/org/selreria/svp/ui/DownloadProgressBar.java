package org.selreria.svp.ui;

import javax.swing.JProgressBar;

/**
 * Shows how many of the requested resources are downloaded; SVPresenterPanel sets its value,
 * maximum and tooltip.
 */
public class DownloadProgressBar extends JProgressBar {
}
