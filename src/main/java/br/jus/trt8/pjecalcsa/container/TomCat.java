/*
 * Wraps an embedded Tomcat Bootstrap whose Catalina home is the given path resolved against the
 * working directory, so "tomcat" becomes that directory's tomcat folder.
 */
package br.jus.trt8.pjecalcsa.container;

import java.io.File;

import org.apache.catalina.startup.Bootstrap;

public class TomCat {
    private String path = null;
    private Bootstrap daemon;

    public TomCat(String path) {
        setPath(path);
    }

    public void setPath(String path) {
        this.path = new File(path).getAbsolutePath();
    }

    public String getPath() {
        return path;
    }

    public void startTomcat() throws Exception {
        daemon = new Bootstrap();
        daemon.setCatalinaHome(getPath());
        daemon.init();
        daemon.start();
    }

    /**
     * daemon is set only by startTomcat, so this must follow a start.
     */
    public void stopTomcat() throws Exception {
        daemon.stop();
    }
}
