/*
 * Stand-in for the outside ACDL library's report message.
 */
package com.webmethods.deployer.common.acdl;

public class AcdlReportMessage {

	public enum MessageType {
		MESSAGE, WARNING, ERROR, ADD, SUCCESS
	}

	private final MessageType messageType;
	private final String message;
	private final String compositeName;
	private final String compositeType;
	private final String assetName;
	private final String assetType;
	private final Exception exception;

	public AcdlReportMessage(MessageType messageType, String message) {
		this(messageType, message, null, null, null, null, null);
	}

	public AcdlReportMessage(MessageType messageType, String message, Exception exception) {
		this(messageType, message, null, null, null, null, exception);
	}

	public AcdlReportMessage(MessageType messageType, String message, String assetName, String assetType) {
		this(messageType, message, null, null, assetName, assetType, null);
	}

	public AcdlReportMessage(MessageType messageType, String message, String compositeName, String compositeType,
			String assetName, String assetType, Exception exception) {
		this.messageType = messageType;
		this.message = message;
		this.compositeName = compositeName;
		this.compositeType = compositeType;
		this.assetName = assetName;
		this.assetType = assetType;
		this.exception = exception;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	@Override
	public String toString() {
		String text = messageType + ": " + message;
		if (compositeName != null || compositeType != null) {
			text += " [composite " + compositeName + " (" + compositeType + ")]";
		}
		if (assetName != null || assetType != null) {
			text += " [asset " + assetName + " (" + assetType + ")]";
		}
		return exception == null ? text : text + " - " + exception.getMessage();
	}
}
