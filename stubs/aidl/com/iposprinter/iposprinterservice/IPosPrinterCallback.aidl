// Stand-in for the printer maker's callback interface (no registry serves it): only the members
// that IposWay overrides.
package com.iposprinter.iposprinterservice;

interface IPosPrinterCallback {
    void onRunResult(boolean isSuccess);
    void onReturnString(String result);
}
