// Stand-in for the host's API (issue tracker): only the members this project calls.
package webwork.multipart;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** A multipart request with its uploaded files, saved by the host, by form field name. */
public class MultiPartRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, File> files;

    public MultiPartRequestWrapper(HttpServletRequest request, Map<String, File> files) {
        super(request);
        this.files = files;
    }

    public File getFile(String fieldName) {
        return files.get(fieldName);
    }
}
