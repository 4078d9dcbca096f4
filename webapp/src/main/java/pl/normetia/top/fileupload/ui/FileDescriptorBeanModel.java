package pl.normetia.top.fileupload.ui;

import com.extjs.gxt.ui.client.data.BeanModelMarker;

import pl.normetia.top.fileupload.beans.FileDescriptor;

/**
 * Lets BeanModelLookup build BeanModels of FileDescriptor for the attachments grid.
 */
@BeanModelMarker.BEAN(FileDescriptor.class)
public interface FileDescriptorBeanModel extends BeanModelMarker {
}
