package com.cj.content;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

// Serves the folder example/ as the root web application in embedded Tomcat.
public class ExampleServer {
    public static Tomcat start(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector();
        tomcat.addWebapp("", new File("example").getAbsolutePath());
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        start(8080).getServer().await();
    }
}
