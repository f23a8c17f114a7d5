// Stand-in for a browser's Java plug-in, the host of the applets: creates the applet, gives it an
// AppletStub with the document base, code base and parameters, calls init() and start() on the
// main thread, and shows it in a frame.
// Usage: java -cp CLASSPATH stubs/AppletViewer.java APPLET_CLASS DOCUMENT_BASE [name=value ...]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;

@SuppressWarnings({"removal", "unchecked"})
public class AppletViewer {
  public static void main(String[] args) throws Exception {
    final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    final URL documentBase = args[1].contains(":") ? new URL(args[1]) : new File(args[1]).toURI().toURL();
    final Map parameters = new HashMap();
    for (int i = 2; i < args.length; i++) {
      String[] pair = args[i].split("=", 2);
      parameters.put(pair[0], pair[1]);
    }
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return documentBase; }
      public URL getCodeBase() { return documentBase; }
      public String getParameter(String name) { return (String) parameters.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { applet.setSize(width, height); }
    });
    applet.init();
    applet.start();
    JFrame frame = new JFrame(args[0]);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(applet);
    frame.pack();
    frame.setVisible(true);
  }
}
