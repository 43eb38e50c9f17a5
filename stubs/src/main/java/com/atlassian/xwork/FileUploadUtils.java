// Stand-in for the host's API (wiki): only the members this project calls.
package com.atlassian.xwork;

import com.atlassian.core.filters.ServletContextThreadLocal;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;

/** Reads the file of the current multipart request (a Struts MultiPartRequestWrapper). */
public final class FileUploadUtils {
    private FileUploadUtils() {
    }

    /** The first uploaded file of the current request, or null when it has none. */
    public static UploadedFile getSingleUploadedFile() {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        if (!(request instanceof MultiPartRequestWrapper)) {
            return null;
        }
        MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) request;
        Enumeration<String> names = wrapper.getFileParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            org.apache.struts2.dispatcher.multipart.UploadedFile[] files = wrapper.getFiles(name);
            String[] fileNames = wrapper.getFileNames(name);
            if (files != null && files.length > 0) {
                return new UploadedFile(new File(files[0].getAbsolutePath()), fileNames[0]);
            }
        }
        return null;
    }

    public static final class UploadedFile {
        private final File file;
        private final String fileName;

        public UploadedFile(File file, String fileName) {
            this.file = file;
            this.fileName = fileName;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
