/*
 * Bean holding two strings and a primitive long size, used as the value of the element descriptor
 * map; an unset totalSize reads 0, never null.
 */
package org.gardavan.brackets.vo;

public class ElementDescriptorVo {

	private String parameters;

	private String compoxes;

	private long totalSize;

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}

	public String getCompoxes() {
		return compoxes;
	}

	public void setCompoxes(String compoxes) {
		this.compoxes = compoxes;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

}
