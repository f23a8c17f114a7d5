/*
 * Adds every file name in sample/demo to a new CachingDownloadManager in one burst and expects all
 * of them reported downloaded within 5 s. The 100 rounds each use a fresh manager, giving many
 * chances for a name lost during earlier downloads to show.
 */
package org.selreria.svp.download;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class CachingDownloadManagerTest {
    
    @Test
    public void downloadsEveryNameAddedInABurst() throws Exception {
        String[] names = new File("sample/demo").list();
        for (int round = 0; round < 100; round++) {
            CachingDownloadManager manager = new CachingDownloadManager(
                new File("sample/demo").toURI().toURL());
            for (int i = 0; i < names.length; i++) {
                manager.addResource(names[i]);
            }
            long end = System.currentTimeMillis() + 5000;
            while (manager.getDownloadedResourceCount() < names.length
                && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            // The status reads downloaded/total, so a folder of 7 files must give "7/7".
            assertEquals(names.length + "/" + names.length, manager
                .getStatusAsString());
        }
    }
}
