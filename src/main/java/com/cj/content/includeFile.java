/*
 * A JSP tag that outputs a file when its condition is true. A name ending in JSP (any case) is
 * copied line by line to a temporary file beside the requesting page, run through the page
 * context's include so the container processes it, and then deleted. Any other file is written
 * line by line straight to the page writer. Attributes return to their defaults after each end tag
 * and on release.
 */
package com.cj.content;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class includeFile extends TagSupport {
    private PageContext pageContext;
    /**
     * Shared by all instances and used only while holding uniqueIdLock.
     */
    private static Random rand = new Random();
    // objects used for generating unique ids
    private static Object uniqueIdLock = new Object();
    /**
     * Number of random digits appended to the id; each digit is in the range 1 to 7.
     */
    private static int HOW_LONG = 7;
    private String file;
    private String sFile;
    private String separator;
    private String sDir;
	private boolean flush = false;
	private boolean cond = true;

    public void setCond(boolean cond) {
        this.cond=cond;
    }

    public boolean getCond() {
        return cond;
    }

    public void setFile(String file) {
        this.file=file;
    }

    public String getFile() {
        return file;
    }

    public void setFlush(boolean flush) {
        this.flush=flush;
    }

    public boolean getFlush() {
        return flush;
    }

    public includeFile() {
        sFile=null;
        sDir=null;
        // find backslash or forward slash
        separator =  System.getProperty("file.separator");
    }

    public void setPageContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public int doEndTag () throws JspException {
        JspWriter out = pageContext.getOut();

	    // Nothing is emitted, but attributes are still reset so the next use of this handler
	    // starts from the defaults.
	    if (!cond) {
           dropData();
           return EVAL_PAGE;
        }

        // The match is on the last three characters only, so "a.JSP" and "notajsp" both take this
        // branch.
        if (file.toUpperCase().endsWith("JSP")) {
           String dir = getDir();
           String fileName=getFileName();
           BufferedReader br = null;
           FileOutputStream fout = null;
           try {
	          ServletContext sc=pageContext.getServletContext();
              br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(sc,file))));
              // The temp file sits in the same directory as the requesting page, so the bare name
              // passed to include below resolves to it.
              fout = new FileOutputStream(dir + separator +fileName);        
              String s;
              while ((s = br.readLine()) != null) {
                 // Every line is ended with "\n" and encoded with the platform default charset.
                 fout.write((s + "\n").getBytes());
              } 
              br.close();
              fout.close();
           } catch (Exception e) {
                close(fout);
                // Removes any partly written temp file before reporting the failure.
                new File(dir + separator + fileName).delete();
                throw new JspException(e.toString());
           } finally {
                close(br);
                close(fout);
           }
           try {
              // When flush is set, output written before the tag reaches the client ahead of the
              // included content.
              if (flush) out.flush();
              pageContext.include(fileName);
              if (flush) out.flush();
           } catch (Exception e) {
              new File(dir + separator + fileName).delete();
              throw new JspException("Could not include temp file "+e.getMessage());
           }
           try {
              // Runs only after a successful include, since both failure paths above throw.
              new File(dir + separator + fileName).delete();
           } catch (Exception e) {
              throw new JspException("Could not delete temp file "+e.getMessage());
           }
        } else {
           BufferedReader br = null;
           try {
	          // keep pace with <flush>
              if (flush) out.flush();
	          ServletContext sc=pageContext.getServletContext();
              br = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(sc,file))));
              String s;
              while ((s = br.readLine()) != null) {
                 out.println(s);
              } 
              br.close();
              if (flush) out.flush();
            } catch (Exception e) {
              throw new JspException(e.toString());
            } finally {
              close(br);
            }
        }
        dropData();
        return EVAL_PAGE;
   }

   private String getFileName() {
       return (getUniqueId()+".jsp");
   }

   private String getDir() {
        ServletContext sc=pageContext.getServletContext();
        String p=((HttpServletRequest) pageContext.getRequest()).getServletPath();
        String d=sc.getRealPath(p);
        // For a real path of "/app/pages/a.jsp" this returns "/app/pages".
        return( d.substring(0,d.lastIndexOf(separator)) );
   }

   private String getUniqueId() {
		String id="";

		// Need to synchronize id creation
		synchronized(uniqueIdLock) {
		   // The id is the current millis followed by HOW_LONG random digits, e.g. millis then
		   // "4172635".
		   id = String.valueOf(System.currentTimeMillis());
		   for (int i = 1; i <= HOW_LONG; i++)
			   id += (int)(1 + HOW_LONG * rand.nextDouble());
		}

		return id;
   }

   /**
    * Close failures are ignored so that cleanup never hides the original error.
    */
   private void close(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
   }

   public void release() {
          dropData();
   }

   private void dropData() {
        sFile=null;
        sDir=null;
        this.file=null;
        // find backslash or forward slash
        separator =  System.getProperty("file.separator");
        this.flush=false;
		this.cond = true;
   }


	private File lookupFile(ServletContext sc,String filepath) {
		File out;

		out = new File(filepath);

		// Relative paths are resolved against the web application's real root directory.
		if (!out.isAbsolute()) { // relative path to web app servlet context root
			out = new File(sc.getRealPath("/"), filepath);
		}

		return out;
	}
}
