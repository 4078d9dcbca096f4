/*
 * Serves the FileStore GWT RPC interface by passing each of its three calls, with arguments and
 * results unchanged, to a FileStoreRemote bean. The bean is resolved once in init and kept in a
 * field that all requests share.
 */
package pl.normetia.top.fileupload.server;

import java.util.List;

import javax.servlet.ServletException;

import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import pl.normetia.top.fileupload.beans.FileDescriptor;
import pl.normetia.top.fileupload.filestore.FileStoreException;
import pl.normetia.top.fileupload.filestore.FileStoreRemote;
import pl.normetia.top.fileupload.rpc.FileStore;

/**
 * Server half of the FileStore RPC service: each call goes to the FileStoreRemote bean of the
 * DispatcherServlet named by the init parameter dispatcherServlet.
 */
public class FileStoreServlet extends RemoteServiceServlet implements FileStore {

    private FileStoreRemote fileStore;

    @Override
    public void init() throws ServletException {
        super.init();
        // FrameworkServlet publishes its context as a ServletContext attribute named
        // SERVLET_CONTEXT_PREFIX plus the servlet's name. The DispatcherServlet named by the init
        // parameter must therefore be initialized before this servlet, or the lookup yields null.
        // Spring's getBean by type also needs exactly one FileStoreRemote bean in that context.
        fileStore = WebApplicationContextUtils.getWebApplicationContext(getServletContext(),
                FrameworkServlet.SERVLET_CONTEXT_PREFIX + getInitParameter("dispatcherServlet"))
                .getBean(FileStoreRemote.class);
    }

    public List<FileDescriptor> getAttachmentsForCorrectiveInvoice(Long invoiceId) {
        return fileStore.getAttachmentsForCorrectiveInvoice(invoiceId);
    }

    /**
     * The checked FileStoreException passes through to the RPC layer unchanged.
     */
    public List<FileDescriptor> attachFileToCorrectiveInvoice(Long invoiceId, FileDescriptor fileDescriptor)
            throws FileStoreException {
        return fileStore.attachFileToCorrectiveInvoice(invoiceId, fileDescriptor);
    }

    public List<FileDescriptor> deleteAttachment(FileDescriptor fileDescriptor) {
        return fileStore.deleteAttachment(fileDescriptor);
    }
}
