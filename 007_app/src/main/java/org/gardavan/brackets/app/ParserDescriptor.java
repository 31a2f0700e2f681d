package org.gardavan.brackets.app;

/**
 * The parser of a data service's results: its id, its type (a parser kind
 * known to the DataParserFactory) and its payload (the script or rules).
 */
public class ParserDescriptor {

	protected String id;

	protected String type;

	protected String payload;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
