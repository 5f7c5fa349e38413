package com.example.posconsendtest;

import java.util.List;

/** One label: paper size and gap in mm, and the items drawn on it. Gson fills it from printContent. */
public class PrintData {
	private int paperHeight;
	private int paperWidth;
	private int gapHeight;
	private List<PrintInfo> info;

	public int getPaperHeight() {
		return paperHeight;
	}

	public int getPaperWidth() {
		return paperWidth;
	}

	public int getGapHeight() {
		return gapHeight;
	}

	public List<PrintInfo> getInfo() {
		return info;
	}
}
