// Stand-in for the posprinter SDK (vendor code, not served here): the print service's binder.
package net.posprinter.posprinterface;

public interface IMyBinder {
    void connectBtPort(String mac, UiExecute execute);

    void writeDataByYouself(UiExecute execute, ProcessData processData);

    void acceptdatafromprinter(UiExecute execute);
}
