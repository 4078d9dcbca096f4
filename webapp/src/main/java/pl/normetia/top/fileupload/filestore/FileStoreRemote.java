package pl.normetia.top.fileupload.filestore;

import java.util.List;

import pl.normetia.top.fileupload.beans.FileDescriptor;

/**
 * Manages files attached to corrective invoices. Each call returns the full attachment list for
 * the invoice as it stands after the call, not only the affected file.
 */
public interface FileStoreRemote {
    /**
     * Returns the list of file descriptors attached to the given invoice.
     *
     * @param invoiceId
     * @return list of fileDescriptors for given invoice
     */
    List<FileDescriptor> getAttachmentsForCorrectiveInvoice(Long invoiceId);

    /**
     * Attaches file to the given CorrectiveInvoice and returns all attachments to it
     *
     * @param invoiceId
     * @param fileDescriptor
     *        must be set but not all fields used. Required fields are fileName and fileHandle
     * @return all files attached to given invoice
     */
    List<FileDescriptor> attachFileToCorrectiveInvoice(Long invoiceId, FileDescriptor fileDescriptor)
            throws FileStoreException;

    /**
     * Detaches given file and returns all attached files (after deletion all temporary files associated
     * with given file should be deleted as well)
     *
     * @param fileDescriptor
     * @return list of fileDescriptors for given invoice after file detachment
     */
    List<FileDescriptor> deleteAttachment(FileDescriptor fileDescriptor);
}
