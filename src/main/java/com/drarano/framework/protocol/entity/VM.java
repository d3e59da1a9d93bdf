/*
 * Plain data holder for a VM's id, nickname, model name and module id. Each field starts as an
 * empty string, so a getter returns "" rather than null until its setter runs.
 */
package com.drarano.framework.protocol.entity;

public class VM {
	String vmId = "";
	String vmNickName = "";
	String vmModelName = ""; // vm Model name
	String moduleId = "";

	public String getVmId() {
		return vmId;
	}

	public void setVmId(String vmId) {
		this.vmId = vmId;
	}

	public String getVmNickName() {
		return vmNickName;
	}

	public void setVmNickName(String vmNickName) {
		this.vmNickName = vmNickName;
	}

	public String getVmModelName() {
		return vmModelName;
	}

	public void setVmModelName(String vmModelName) {
		this.vmModelName = vmModelName;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

}
