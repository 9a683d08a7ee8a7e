// Stand-in for the printer maker's service interface (no registry serves it): only the members
// that SunmiWay calls.
package woyou.aidlservice.jiuiv5;

import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    String getServiceVersion();
    String getPrinterSerialNo();
    String getPrinterModal();
    void printerInit(ICallback callback);
    void sendRAWData(in byte[] data, ICallback callback);
}
