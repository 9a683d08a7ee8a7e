// Stand-in for the printer maker's service interface (no registry serves it): only the members
// that IposWay calls.
package com.iposprinter.iposprinterservice;

import com.iposprinter.iposprinterservice.IPosPrinterCallback;

interface IPosPrinterService {
    int getPrinterStatus();
    void printRawData(in byte[] rawPrintData, IPosPrinterCallback callback);
    void printerPerformPrint(int feedlines, IPosPrinterCallback callback);
}
