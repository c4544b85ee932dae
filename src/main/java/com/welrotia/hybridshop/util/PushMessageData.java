/*
 * Holds one hspush row as DBHelper.getMessagesInRange fills it. cmd and status have setters but no
 * getters, so they cannot be read back outside this class. status receives the table's visible
 * column. The separate visible field is not set by DBHelper and keeps its default.
 */
package com.welrotia.hybridshop.util;

public class PushMessageData {

	/**
	 * Holds the row's id primary key, which DBHelper.markVisible uses to find the row to update.
	 */
	private int     messageId;
    private String  cmd;
	private String  url;
	private String  message;
    private String title;
	private String  imageUrl;
	private String  date;
    private String status;
    /**
     * Defaults to "n" and changes only through setVisible.
     */
    private String visible = "n";

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
