// Stand-in for the posprinter SDK (vendor code, not served here): the outcome of a printer call.
package net.posprinter.posprinterface;

public interface UiExecute {
    void onsucess();

    void onfailed();
}
