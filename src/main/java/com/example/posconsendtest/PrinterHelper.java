/*
 * Builds TSC label command lists and hands them to a print-service binder for a Bluetooth printer.
 * init stores the module context and MAC address, then binds the service asynchronously; the
 * connection callback fills the static binder. sendble stores the PrintData and prints at once
 * when isConnect is set, or opens the Bluetooth port first and prints once that succeeds. Each
 * print method gives the binder a ProcessData that assembles the commands on request, plus a
 * UiExecute that logs success or failure.
 */
package com.example.posconsendtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sdk.samples.Utils;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import net.brironix.utils.BrironixUtils;
import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterTSC;

/**
 * Sends TSC label commands to one Bluetooth printer through the bound print service and reports
 * each outcome through BrironixUtils.log.
 */
public class PrinterHelper {
	private UZModuleContext uzModuleContext;
	/**
	 * Static, so every instance shares the binder from whichever binding connected last; it stays
	 * null until onServiceConnected runs.
	 */
	public static IMyBinder binder;
	/**
	 * Static flag shared by all instances: set true after connectBtPort succeeds, cleared when
	 * connecting fails or the receive listener reports failure.
	 */
	public static boolean isConnect=false;
	private ArrayList<String> deviceList_bonded = new ArrayList<>();
	private ArrayList<String> deviceList_found = new ArrayList<>();
	public String ble_equip_mac;
	BluetoothAdapter blueadapter;
	private PrintData printData;
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder arrives here some time after bindService returns, not during init.
			binder = (IMyBinder) service;
		}
	};

	/**
	 * Sends a fixed sample label only when a connection already exists; it never opens the port
	 * itself and ignores printData.
	 */
	public void test() {
		if(isConnect){
			binder.writeDataByYouself(
					new UiExecute() {
						@Override
						public void onsucess() {
							BrironixUtils.log(uzModuleContext.getContext(),"ble","发送成功");
						}
						@Override
						public void onfailed() {
							BrironixUtils.log(uzModuleContext.getContext(),"ble","发送失败");
						}
					},
					new ProcessData() {
						@Override
						public List<byte[]> processDataBeforeSend() {
							List<byte[]> list = new ArrayList<>();
							// Sets the library's charset globally so Chinese text is encoded as
							// GBK when the text commands are built.
							DataForSendToPrinterTSC.setCharsetName("gbk");
							list.add(DataForSendToPrinterTSC.sizeBymm(60, 30));
							list.add(DataForSendToPrinterTSC.gapBymm(2, 0));
							// The buffer is cleared after size and gap are set and before anything
							// is drawn; print(1) comes last so it outputs one copy of everything
							// added before it.
							list.add(DataForSendToPrinterTSC.cls());
							list.add(DataForSendToPrinterTSC.text(10, 10, "TSS24.BF2", 0, 3, 3, "这个是测试鱼柳数据"));
							list.add(DataForSendToPrinterTSC.bar(20, 40, 200, 3));
							list.add(DataForSendToPrinterTSC.barCode(60, 50, "128", 100, 1, 0, 2, 2, "abcdef12345"));
							list.add(DataForSendToPrinterTSC.qrCode(20, 180, "L", 4, "A", 0, "M2", "S7", "abcdef"));
							list.add(DataForSendToPrinterTSC.print(1));
							return list;
						}
					});
		}
		else {
			BrironixUtils.log(uzModuleContext.getContext(),"ble","设备未连接");
		}
	}
	public void print(){
		// sendble must have stored printData first; a null or empty item list logs a message and
		// sends nothing.
		List<PrintInfo> printList=printData.getInfo();
		if (printList==null||printList.size()==0){
			BrironixUtils.log(uzModuleContext.getContext(),"ble","打印内容为空");
			return;
		}
		if(isConnect){
			binder.writeDataByYouself(
					new UiExecute() {
						@Override
						public void onsucess() {
							BrironixUtils.log(uzModuleContext.getContext(),"ble","发送成功");
						}
						@Override
						public void onfailed() {
							BrironixUtils.log(uzModuleContext.getContext(),"ble","发送失败");
						}
					},
					new ProcessData() {
						@Override
						public List<byte[]> processDataBeforeSend() {
							// The binder calls this when it sends, so paper and gap sizes are read
							// from printData at that moment, while the item list was taken when
							// print began.
							List<byte[]> list = new ArrayList<>();
							DataForSendToPrinterTSC.setCharsetName("gbk");
							list.add(DataForSendToPrinterTSC.sizeBymm(printData.getPaperHeight(), printData.getPaperWidth()));
							list.add(DataForSendToPrinterTSC.gapBymm(printData.getGapHeight(), 0));
							list.add(DataForSendToPrinterTSC.cls());
							// Type names match case-sensitively, and an item of any other type
							// adds no command. For example, a text item at (10,20) with
							// magnification 2 becomes text(10,20,"TSS24.BF2",0,2,2,content).
							for (PrintInfo p:printList) {
								if (p.getType().equals("text")){
									list.add(DataForSendToPrinterTSC.text(p.getX(), p.getY(),"TSS24.BF2",0,p.getMagnification() , p.getMagnification(), p.getContent()));
								}
								if (p.getType().equals("line")){
									// Only the position comes from the item; the length of 200 and
									// thickness of 3 are fixed.
									list.add(DataForSendToPrinterTSC.bar(p.getX(), p.getY(),200 , 3));
								}
								if (p.getType().equals("barCode")){
									list.add(DataForSendToPrinterTSC.barCode(p.getX(), p.getY(), "128", 100, 1, 0, 2, 2, p.getContent()));
								}
								if (p.getType().equals("qrCode")){
									// Only the position, cell width and content vary per item; the
									// error level and the remaining QR settings are fixed.
									list.add(DataForSendToPrinterTSC.qrCode(p.getX(), p.getY(), "L", p.getQrCodeCellWidth(), "A", 0, "M2", "S7", p.getContent()));
								}
							}
							list.add(DataForSendToPrinterTSC.print(1));

							return list;
						}
					});
		}
		else {
			BrironixUtils.log(uzModuleContext.getContext(),"ble","设备未连接");
		}
	}
	/**
	 * Sends a fixed QR-code test label and, like test, needs an existing connection.
	 */
	public void testPrint(){
		if(isConnect){
			binder.writeDataByYouself(
					new UiExecute() {
						@Override
						public void onsucess() {
							BrironixUtils.log(uzModuleContext.getContext(),"ble","发送成功");
						}
						@Override
						public void onfailed() {
							BrironixUtils.log(uzModuleContext.getContext(),"ble","发送失败");
						}
					},
					new ProcessData() {
						@Override
						public List<byte[]> processDataBeforeSend() {
							List<byte[]> list = new ArrayList<>();
							DataForSendToPrinterTSC.setCharsetName("gbk");
							list.add(DataForSendToPrinterTSC.sizeBymm(60, 50));
							list.add(DataForSendToPrinterTSC.gapBymm(2, 0));
							list.add(DataForSendToPrinterTSC.cls());
							list.add(DataForSendToPrinterTSC.qrCode(10, 10, "L", 8, "A", 0, "M2", "S7", "A101010290"));
							list.add(DataForSendToPrinterTSC.print(1));
							return list;
						}
					});
		}
		else {
			BrironixUtils.log(uzModuleContext.getContext(),"ble","设备未连接");
		}
	}
	/**
	 * 开始打印
	 * @param printData
	 */
	public void sendble(PrintData printData){
		// Without a MAC address the method stops here, before printData is stored.
		if(Utils.stringIsNullOrEmpty(ble_equip_mac)){
			BrironixUtils.log(uzModuleContext.getContext(),"ble","没有选择蓝牙设备");
			return;
		}
		this.printData=printData;
		if (isConnect){
			print();
			return;
		}
		// Binding is asynchronous, so a call made right after init can arrive before the binder
		// exists.
		if (binder == null){
			BrironixUtils.log(uzModuleContext.getContext(),"ble","打印服务未连接，请稍后重试");
			return;
		}
		binder.connectBtPort(ble_equip_mac, new UiExecute() {
			@Override
			public void onsucess() {
				isConnect=true;
				BrironixUtils.log(uzModuleContext.getContext(),"ble","设备连接成功");

				// Prints first, then registers a receive listener whose failure clears isConnect,
				// so the next sendble reconnects instead of printing directly.
				print();
				binder.acceptdatafromprinter(new UiExecute() {
					@Override
					public void onfailed() {
						isConnect=false;
						BrironixUtils.log(uzModuleContext.getContext(),"ble","设备未连接");
					}
					@Override
					public void onsucess() {
					}
				});

			}
			@Override
			public void onfailed() {
				isConnect=false;
				BrironixUtils.log(uzModuleContext.getContext(),"ble","设备已丢失");
			}
		});
	}


	/**绑定打印服务 */
	public void init(UZModuleContext moduleContext,Activity activity,String ble_equip_mac){
		// Must run before any other method, because every log call reads uzModuleContext.
		this.uzModuleContext=moduleContext;
		this.ble_equip_mac=ble_equip_mac;
		Intent intent = new Intent(activity, PosprinterService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
}
