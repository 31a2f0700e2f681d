/*
 * Extends the data object descriptor with a source link, a semi-schema and an optional parser
 * descriptor, all read and written by DataServiceDescriptorFormater.
 */
package org.gardavan.brackets.app;

import org.gardavan.brackets.ds.DataObjectDescriptor;

public class DataServiceDescriptor extends DataObjectDescriptor {

	protected String sourceLink;

	protected String semiSchema;

	protected ParserDescriptor parserDescriptor;

	public DataServiceDescriptor() {
		super();
	}

	public DataServiceDescriptor(String name) {
		super(name);
	}

	/**
	 * Copies field by field through the setters, so a new field must be added here too or copies
	 * silently lose it. The parser descriptor object is shared, not duplicated, since its setter
	 * only assigns the reference.
	 */
	public DataServiceDescriptor(DataServiceDescriptor dataServiceDescriptor) {
		super();
		setName(dataServiceDescriptor.getName());
		setUrl(dataServiceDescriptor.getUrl());
		setAlias(dataServiceDescriptor.getAlias());
		setPortrait(dataServiceDescriptor.getPortrait());
		setProvider(dataServiceDescriptor.getProvider());
		setVersion(dataServiceDescriptor.getVersion());
		setDoVersion(dataServiceDescriptor.getDoVersion());
		setPluginInterface(dataServiceDescriptor.getPluginInterface());
		setEnvInitCommand(dataServiceDescriptor.getEnvInitCommand());
		setDependencies(dataServiceDescriptor.getDependencies());
		setProps(dataServiceDescriptor.getProps());
		setParameters(dataServiceDescriptor.getParameters());
		setCompoxDescriptors(dataServiceDescriptor.getCompoxDescriptors());
		setColumnSetMetadata(dataServiceDescriptor.getColumnSetMetadata());
		setSourceLink(dataServiceDescriptor.getSourceLink());
		setSemiSchema(dataServiceDescriptor.getSemiSchema());
		setDataParserDescriptor(dataServiceDescriptor
				.getDataParserDescriptor());
	}

	public String getSourceLink() {
		return sourceLink;
	}

	public void setSourceLink(String sourceLink) {
		this.sourceLink = sourceLink;
	}

	public String getSemiSchema() {
		return semiSchema;
	}

	public void setSemiSchema(String semiSchema) {
		this.semiSchema = semiSchema;
	}

	/**
	 * The accessor names say DataParserDescriptor while the field is parserDescriptor. A null
	 * value means no parser is built for the service object.
	 */
	public ParserDescriptor getDataParserDescriptor() {
		return parserDescriptor;
	}

	public void setDataParserDescriptor(ParserDescriptor parserDescriptor) {
		this.parserDescriptor = parserDescriptor;
	}
}
