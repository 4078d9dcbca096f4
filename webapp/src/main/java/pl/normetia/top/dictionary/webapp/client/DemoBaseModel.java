/*
 * Demo model data numbered from one static counter shared by all instances.
 */
package pl.normetia.top.dictionary.webapp.client;

import com.extjs.gxt.ui.client.data.BaseModelData;

public class DemoBaseModel extends BaseModelData{

	static int instanceCount = 0;
	
	public DemoBaseModel() {
		set("name", "My "+instanceCount+" name");
		set("instanceCount", instanceCount);
		// Runs after both sets, so the first instance gets "My 0 name" and count 0.
		instanceCount ++;
	}

}
