package com.example.posconsendtest;

/** One item of a label: type is "text", "line", "barCode" or "qrCode". */
public class PrintInfo {
	private String type;
	private int x;
	private int y;
	private int magnification;
	private String content;
	private int qrCodeCellWidth;

	public String getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getMagnification() {
		return magnification;
	}

	public String getContent() {
		return content;
	}

	public int getQrCodeCellWidth() {
		return qrCodeCellWidth;
	}
}
