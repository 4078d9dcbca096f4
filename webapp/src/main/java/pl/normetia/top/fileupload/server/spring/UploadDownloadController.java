/*
 * Answers the file upload form, download links and the ping through one request URL, choosing the
 * action by the "command" parameter. An upload parses the multipart body, stores each file in the
 * BaseFileStore and replies with a FileUploadTools response string listing name, handle and size
 * per file. A download streams the stored bytes for a handle as an attachment. The store is either
 * injected or found once in afterPropertiesSet. Every reply is written straight to the servlet
 * response, and no view is rendered.
 */
package pl.normetia.top.fileupload.server.spring;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.BaseFileStore;
import pl.normetia.top.fileupload.filestore.FileStoreException;
import pl.normetia.top.fileupload.tools.FileUploadTools;
import pl.normetia.top.fileupload.tools.FileUploadTools.Command;
import pl.normetia.top.fileupload.tools.FileUploadTools.ResponseStatus;

/**
 * Main upload/download Spring Controller.
 * All file uploads and downloads are handled here.
 * It implements InitializingBean because it looks for fileStore if not set explicitly
 * in current application context. It means that it will
 * look for the one and only {@link BaseFileStore}
 * and use it in case of its absence.
 */
public class UploadDownloadController extends AbstractController implements InitializingBean {

    private static Log LOG = LogFactory.getLog(UploadDownloadController.class);

    private BaseFileStore fileStore;

    /**
     * Enum.valueOf matches only the exact upper-case name that FileUploadTools.getQueryString
     * writes, for example "?command=UPLOAD". A lower-case or unknown value throws
     * IllegalArgumentException, and a missing parameter throws NullPointerException, before
     * anything is written.
     */
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Command command = Command.valueOf(request.getParameter("command"));

        // A descriptor exists only for DOWNLOAD; for the other commands it is null, and the log
        // lines print it as such.
        FileDescriptor fileDescriptor = getFileDescriptor(request, command);
        if(LOG.isDebugEnabled())
            LOG.debug("command=" + command + ", fileDescriptor=" + fileDescriptor);

        boolean isMultipart;

        switch (command) {
            case UPLOAD: {
                // text/html because the form submits into a page whose HTML the client reads back.
                // The client strips any surrounding pre tags and undoes entity escaping before it
                // parses the string.
                response.addHeader("Content-Type", "text/html");

                isMultipart = ServletFileUpload.isMultipartContent(request);
                if (isMultipart) {
                    processUploadedFiles(command, request, response);
                } else {
                    LOG.info("command=" + command + ", fileDescriptor=" + fileDescriptor + ": not multipart content");
                    // The failure goes back as an "UPLOAD ERROR ..." string with the default HTTP
                    // status, so the client reports this text rather than a missing controller.
                    createResponse(response, command, ResponseStatus.ERROR, "Error during file upload. It seem no file at all.");
                }
            }
            break;

            case DOWNLOAD: {
                LOG.debug("Downloading file mode");
                response.addHeader("Content-Type", "application/octet-stream");
                response.setHeader("Pragma", "public");
                response.setHeader("Cache-Control", "max-age=0");
                // getDownloadQueryString always sends fileName, as an empty string when no name is
                // known. Such a request gives "filename=" here, so the handle is used only when
                // the parameter is absent altogether.
                if (fileDescriptor.getFileName() != null) {
                    response.setHeader("Content-Disposition", "attachment; filename=" + fileDescriptor.getFileName());
                } else {
                    //na wypadek gdyby ktoś nie podał nazwy pliku w żądaniu pobrania
                    response.setHeader("Content-Disposition", "attachment; filename=" + fileDescriptor.getFileHandle());
                }

                try {
                    // Bytes go straight to the response stream. With TemporaryBaseFileStore an
                    // unknown handle throws IllegalArgumentException, which is not caught here.
                    fileStore.download(fileDescriptor.getFileHandle(), response.getOutputStream());
                } catch (FileStoreException e) {
                    LOG.error("command=" + command + ", fileDescriptor=" + fileDescriptor, e);
                    // Rethrown after logging, so Spring's own exception handling decides the
                    // reply.
                    throw e;
                }
            }
            break;

            case INFO:
                //File info retrieved by fileHandle
                throw new UnsupportedOperationException("Operation currently not supported");
            case DELETE:
                //File deleted
                throw new UnsupportedOperationException("Operation currently not supported");
            case PING:
                //PING - for checking if service does work
                LOG.debug("ping request received");
                // A null result makes FileUploadTools write just "PING SUCCESS"; no Content-Type
                // is set, and the form's ping reads only the status text.
                createResponse(response, command, ResponseStatus.SUCCESS, null);
                break;

            // Reached only by a Command constant that has no case above.
            default:
                throw new RuntimeException("command " + command + " not implemented by the controller");
        }

        if(LOG.isDebugEnabled())
            LOG.debug("success: command=" + command + ", fileDescriptor=" + fileDescriptor);

        // Returning null tells Spring the response is already complete and no view should be
        // rendered.
        return null;
    }

    private void createResponse(HttpServletResponse response, Command command, ResponseStatus responseStatus, Object result) throws IOException {

        // Closing the writer flushes it and closes the servlet output stream, so exactly one
        // response string is written per request.
        Writer w = new OutputStreamWriter(response.getOutputStream());
        w.write(FileUploadTools.createResponse(command, responseStatus, result));
        w.close();
    }

    /**
     * Only DOWNLOAD reads request parameters. For example
     * "?command=DOWNLOAD&fileHandle=h&fileName=" gives handle "h", name "" and size null, since
     * getDownloadQueryString sends no fileSize. A fileSize that is not a decimal long throws
     * NumberFormatException.
     */
    private FileDescriptor getFileDescriptor(HttpServletRequest request, Command command) {
        FileDescriptor fd = null;
        switch(command){
            case DOWNLOAD:
                fd = new FileDescriptor();
                fd.setFileHandle(request.getParameter("fileHandle"));
                fd.setFileName(request.getParameter("fileName"));
                String fileSize = request.getParameter("fileSize");
                if(fileSize != null)
                    fd.setFileSize(Long.parseLong(fileSize));

                // A missing handle fails before any download header is set.
                if(fd.getFileHandle() == null)
                    throw new RuntimeException("no fileHandle found in the http servlet request for download command");

                break;
        }
        return fd;
    }    

    /**
     * Processes uploaded files using fileStore.
     */
    private void processUploadedFiles(Command command, HttpServletRequest request, HttpServletResponse response) throws IOException {

        ArrayList<FileDescriptor> fileDescriptors = new ArrayList<FileDescriptor>();
        try {
            // DiskFileItemFactory keeps small items in memory and writes larger ones to temporary
            // files.
            FileItemFactory factory = new DiskFileItemFactory();
            // Create a new file upload handler
            ServletFileUpload upload = new ServletFileUpload(factory);

            List<FileItem> items = upload.parseRequest(request);
            LOG.debug("files no:" + items.size());

            for (FileItem fi : items) {
                // Plain form fields are skipped, so only file parts get descriptors, in the order
                // they were submitted.
                if (!fi.isFormField()) {
                    FileDescriptor fd = new FileDescriptor();
                    fd.setFileName(fi.getName());
                    fd.setFileSize(fi.getSize());
                    String fileHandle;
                    // try-with-resources closes the item's stream even when the store throws.
                    try (InputStream inputStream = fi.getInputStream()) {
                        fileHandle = fileStore.upload(fd, inputStream);
                    }
                    // The handle is set only after storing, so the descriptor the store receives
                    // has none yet.
                    fd.setFileHandle(fileHandle);
                    fileDescriptors.add(fd);
                    LOG.debug("Saving file:" + fi.getName() + " status:" + fd.getFileHandle());
                }
            }

            // With no file part the list is empty and the reply is just "UPLOAD SUCCESS", which
            // parseResponse on the client rejects as having nothing after the status.
            createResponse(response, command, ResponseStatus.SUCCESS, fileDescriptors);

        } catch (IOException ex) {
            LOG.error("Error during file upload", ex);
            createResponse(response, command, ResponseStatus.ERROR, "IO Exception during file upload");
        } catch (FileStoreException ex) {
            LOG.error("Error during file upload", ex);
            createResponse(response, command, ResponseStatus.ERROR, "Exception during saving file.");
        } catch (FileUploadException ex) {
            LOG.error("Error during file upload", ex);
            createResponse(response, command, ResponseStatus.ERROR, "Error during file upload");
        }
    }

    public BaseFileStore getFileStore() {
        return fileStore;
    }

    public void setFileStore(BaseFileStore fileStore) {
        this.fileStore = fileStore;
    }

    /**
     * Checks if fileStore is set. If it isn't, automatically searches for the only one
     * implementation of {@link BaseFileStore}
     * and uses it when found. Raises an {@link IllegalStateException} when description above
     * does not match current application context.
     * @see InitializingBean
     */
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after properties are set and after the application context has been
        // supplied, so getApplicationContext is available. An explicitly set store always wins.
        if (fileStore == null) {
            // getBeansOfType searches only this context, not its parents, so a store defined only
            // in a parent context is not found and the first check below fails.
            Map<String, BaseFileStore> beans = this.getApplicationContext().getBeansOfType(BaseFileStore.class);
            if (beans.size() == 0) {
                throw new IllegalStateException("property fileStore is set to null and I could not find any bean of type BaseFileStore in your appplication context, please define fileStore bean");
            }

            // The check requires exactly one candidate, so an ambiguous context stops startup
            // instead of picking a store arbitrarily.
            if (beans.size() > 1) {
                throw new IllegalStateException("property fileStore is set to null so I tried to look beans of type BaseFileStore automatically in your application context but I found more than one bean of this type in your context please set fileStore explicitly");
            }

            //there is only one bean of this type in this application context
            this.fileStore = beans.values().iterator().next();
        }
    }
}
